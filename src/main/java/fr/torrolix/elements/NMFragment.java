/*
 * Base fragment that runs Helper.handleConfig with its activity on creation and disposes the
 * RxJava subscriptions that subclasses add to disposables once it is detached.
 */
package fr.torrolix.elements;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.torrolix.helpers.Helper;

import io.reactivex.disposables.CompositeDisposable;

public class NMFragment extends Fragment {

    public CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.handleConfig(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        disposables.dispose();
    }
}
