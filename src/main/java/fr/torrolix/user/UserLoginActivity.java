/*
 * Either starter opens the same screen; only the requestCode form lets the caller receive the
 * result. login sends the typed credentials through UrlHelper; on a success with a parsable "user"
 * object it sets the user first, then stores the credentials, sets RESULT_OK and finishes. A body
 * without a valid user shows code 200, and a failure shows its status code, with 401 turned into
 * the credentials message.
 */
package fr.torrolix.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.user.User;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Email and password login. On success the user is set and stored and RESULT_OK is returned; on
 * failure an error is shown and nothing changes.
 */
public class UserLoginActivity extends NMActivity {

    private EditText etEmail;
    private EditText etPassword;
    private TextView tvError;

    /**
     * Starts without a request code, so no result is delivered.
     */
    public static void startUserLogin(Activity activity) {
        activity.startActivity(new Intent(activity, UserLoginActivity.class));
    }

    public static void startUserLogin(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, UserLoginActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        etEmail = findViewById(R.id.et_user_login_email);
        etPassword = findViewById(R.id.et_user_login_password);
        tvError = findViewById(R.id.tv_user_login_error);
        findViewById(R.id.btn_user_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        hideKeyboard();
        // final so the anonymous listener can read them when the answer arrives.
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();
        UrlHelper.with(this).login(email, password, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                User user;
                try {
                    user = new User(json.getJSONObject("user"));
                } catch (JSONException e) {
                    // The request itself succeeded, so 200 is what the message shows.
                    showError(200);
                    return;
                }
                App.setUser(UserLoginActivity.this, user);
                StorageHelper.with(UserLoginActivity.this).storeUser(email, password);
                // Without it the caller would get the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
                showError(statusCode);
            }
        });
    }

    private void showError(int statusCode) {
        // For example, 401 gives the credentials message, while 500 gives user_error formatted
        // with 500.
        tvError.setText(statusCode == 401 ? getString(R.string.user_login_error_credentials) : getString(R.string.user_error, statusCode));
        tvError.setVisibility(View.VISIBLE);
    }
}
