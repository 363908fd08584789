/*
 * Builds an alert dialog from the fragment's arguments. The two showDialog methods put either
 * literal texts or resource ids into a Bundle, and the private show adds the button and icon ids,
 * attaches the listener and shows the fragment under the tag "NMDialog". getInstance fills the
 * Bundle but neither shows the fragment nor adds buttons. onCreateDialog reads the Bundle back
 * each time the dialog is built, so every text survives the fragment being recreated, while the
 * listener field, set outside the Bundle, does not.
 */
package fr.torrolix.uiElements.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Alert dialog with an optional title, icon and buttons. Texts go through the arguments; the
 * listener may be null. A button or icon resource of 0 or -1 means none.
 */
public class NMDialog extends DialogFragment {

    /**
     * Called from the button clicks; a method only runs if its button was given a set resource id.
     */
    public interface NMDialogListener {
        void onPositive();

        void onNegative();
    }

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String TITLE_RES = "titleRes";
    private static final String TEXT_RES = "textRes";
    private static final String POSITIVE_RES = "positiveRes";
    private static final String NEGATIVE_RES = "negativeRes";
    private static final String ICON_RES = "iconRes";

    /**
     * Null when the dialog came from getInstance, or after the system recreates the fragment,
     * since it is not kept in the arguments.
     */
    private NMDialogListener listener;

    public static NMDialog showDialog(FragmentManager fm, String title, String message, int positiveTextRes,
                                      int negativeTextRes, NMDialogListener listener) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        // -1 means no icon for the string form.
        return show(fm, args, positiveTextRes, negativeTextRes, -1, listener);
    }

    public static NMDialog showDialog(FragmentManager fm, int titleRes, int textRes, int positiveTextRes,
                                      int negativeTextRes, int iconRes, NMDialogListener listener) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putInt(TEXT_RES, textRes);
        return show(fm, args, positiveTextRes, negativeTextRes, iconRes, listener);
    }

    /**
     * A message with an icon and no button; the caller shows and dismisses it.
     */
    public static NMDialog getInstance(int textRes, int iconRes) {
        Bundle args = new Bundle();
        args.putInt(TEXT_RES, textRes);
        // No button ids are put, so getInt returns 0 for them and onCreateDialog adds no buttons;
        // no title is put either.
        args.putInt(ICON_RES, iconRes);
        NMDialog dialog = new NMDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private static NMDialog show(FragmentManager fm, Bundle args, int positiveTextRes, int negativeTextRes,
                                 int iconRes, NMDialogListener listener) {
        args.putInt(POSITIVE_RES, positiveTextRes);
        args.putInt(NEGATIVE_RES, negativeTextRes);
        args.putInt(ICON_RES, iconRes);
        NMDialog dialog = new NMDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fm, "NMDialog");
        return dialog;
    }

    /**
     * 0 also covers a key that was never put, because Bundle.getInt returns 0 for a missing key.
     */
    private static boolean isSet(int res) {
        return res != 0 && res != -1;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A literal title wins over a resource id; the two showDialog forms never put both.
        if (args.containsKey(TITLE))
            builder.setTitle(args.getString(TITLE));
        else if (isSet(args.getInt(TITLE_RES)))
            builder.setTitle(args.getInt(TITLE_RES));
        if (args.containsKey(MESSAGE))
            builder.setMessage(args.getString(MESSAGE));
        else if (isSet(args.getInt(TEXT_RES)))
            builder.setMessage(args.getInt(TEXT_RES));
        if (isSet(args.getInt(ICON_RES)))
            builder.setIcon(args.getInt(ICON_RES));
        if (isSet(args.getInt(POSITIVE_RES)))
            builder.setPositiveButton(args.getInt(POSITIVE_RES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without the check a click on a dialog with no listener would throw; the
                    // AlertDialog still dismisses itself after the click.
                    if (listener != null)
                        listener.onPositive();
                }
            });
        if (isSet(args.getInt(NEGATIVE_RES)))
            builder.setNegativeButton(args.getInt(NEGATIVE_RES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNegative();
                }
            });
        return builder.create();
    }
}
