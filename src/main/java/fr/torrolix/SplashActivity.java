/*
 * Runs the launch sequence: fetch the remote config, fall back to the stored one when that fails,
 * log the stored account back in if there is one, then start the ad SDKs and hand over to
 * MainActivity. Each step runs from the previous step's callback, so openMain is reached only once
 * a config is known and the login attempt has ended, whether it succeeded or not. When there is
 * neither a fresh nor a stored config, the screen stays on a message and never moves on.
 */
package fr.torrolix;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import fr.torrolix.beans.App;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.user.User;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the config and the stored session, starts the ad SDKs, then opens MainActivity.
 */
public class SplashActivity extends NMActivity {

    private TextView tvSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tvSplash = findViewById(R.id.tv_splash);

        UrlHelper.with(this).getConfig(new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // The fresh config replaces App.config and is stored, so a later offline launch
                // can use it.
                App.config = new Config(json);
                StorageHelper.with(SplashActivity.this).storeConfig();
                restoreSession();
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
                // Offline: the last config received is used.
                if (App.getConfig(SplashActivity.this) == null)
                    tvSplash.setText(R.string.splash_no_config);
                else
                    restoreSession();
            }
        });
    }

    private void restoreSession() {
        StorageHelper storage = StorageHelper.with(this);
        // No stored email means there is no session to restore, so the login call is skipped.
        if (storage.getEmail().isEmpty()) {
            openMain();
            return;
        }
        UrlHelper.with(this).login(storage.getEmail(), storage.getPassword(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // If the "user" object in the reply can't be parsed, App.user is left as it
                    // was and the app still opens.
                    App.setUser(SplashActivity.this, new User(json.getJSONObject("user")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openMain();
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
                // The app goes on without a user. A refused login is forgotten; with the server out
                // of reach it is kept.
                if (statusCode == 401)
                    StorageHelper.with(SplashActivity.this).deleteUser();
                openMain();
            }
        });
    }

    private void openMain() {
        // openMain reads App.config without a null check; both callers reach it only after a
        // config is known, either fresh or stored.
        App.config.outBrainConfiguration.start(this);
        if (App.config.nuggadConfiguration.enabled)
            App.config.nuggadConfiguration.start(this);
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the splash off the back stack, so Back from MainActivity leaves the app
        // instead of returning here.
        finish();
    }
}
