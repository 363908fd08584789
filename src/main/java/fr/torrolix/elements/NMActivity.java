/*
 * Base activity for the app's screens, built around one RxJava subscription holder and one local
 * broadcast receiver. onCreate fills the starter fields and, except on the splash screen, reads
 * the stored config when App.config is still null. On screens other than splash, login and account
 * creation it then opens account creation when storage asks for it. It also registers a receiver
 * that turns notification broadcasts into a dialog offering to open the attached article.
 * onDestroy removes that receiver and disposes every subscription added to disposables.
 */
package fr.torrolix.elements;

import activitystarter.ActivityStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.torrolix.R;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.NotificationsService;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.uiElements.typekit.TypekitContextWrapper;
import fr.torrolix.user.CreateAccountActivity;
import fr.torrolix.user.UserLoginActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class NMActivity extends AppCompatActivity {

    /**
     * Action the receiver listens for: every created and not yet destroyed instance shows the
     * dialog for such a broadcast.
     */
    public static final String INTENT_FILTER_NOTIF = "notification";
    /**
     * Subclasses add their subscriptions here; RxJava disposes anything added after onDestroy has
     * disposed the container.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any other setup, so fields filled by ActivityStarter are ready for the
        // rest of onCreate and for subclass code after super.onCreate.
        ActivityStarter.fill(this);
        // With no window background drawable, the content layout has to paint the whole screen
        // itself.
        getWindow().setBackgroundDrawable(null);
        // The splash screen is excluded both from the config read and from the account check
        // below.
        boolean isSplash = this instanceof SplashActivity;
        if(!isSplash && App.config == null)
            StorageHelper.with(this).getConfig();
        // Leaving out CreateAccountActivity keeps it from starting itself again while
        // shouldCreateAccount still returns true.
        if(!(this instanceof UserLoginActivity) &&
                !(this instanceof CreateAccountActivity) && !isSplash)
            handleInappSync();
        // Registered here and removed in onDestroy, so the dialog can appear for as long as the
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_FILTER_NOTIF));

    }

    public void handleInappSync(){
        if(StorageHelper.with(this).shouldCreateAccount()){
            CreateAccountActivity.Companion.startCreateAccount(this);
        }
    }

    /**
     * Reads title, body and article from the broadcast's extras; the cast on the article throws if
     * the extra holds another Serializable type.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra(NotificationsService.NOTIF_TITLE_KEY);
            String content = intent.getStringExtra(NotificationsService.NOTIF_BODY_KEY);
            final Article article = (Article) intent.getSerializableExtra(NotificationsService.NOTIF_ARTICLE_KEY);

            NMDialog.showDialog(getSupportFragmentManager(), title, content, R.string.notif_show,
                    R.string.reporter_pick_cancel, new NMDialog.NMDialogListener() {
                        @Override
                        public void onPositive() {
                            ArrayList<String> lstArticle = new ArrayList<>();
                            // The article screen gets "default" both as its filter and as the only
                            // entry of its value list.
                            lstArticle.add("default");
                            ArticleDetailActivity.startArticleActivity(NMActivity.this, article, "default", lstArticle);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
        }
    };

    /**
     * Delegates to the Application object, which must be an App or the cast fails.
     */
    public boolean cantShowInter(){
        return ((App)getApplication()).cantShowInter();
    }

    /**
     * Closes the soft keyboard through the focused view's window token; without a focused view
     * nothing happens.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        disposables.dispose();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before it reaches super, so views inflated by this activity
        // see the wrapped context.
        super.attachBaseContext(TypekitContextWrapper.wrap(base));
    }
}
