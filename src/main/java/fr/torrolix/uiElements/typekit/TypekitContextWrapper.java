package fr.torrolix.uiElements.typekit;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Wraps an activity's base context (attachBaseContext). Fonts are set per view with Typekit.
 */
public class TypekitContextWrapper {
    public static Context wrap(Context base) {
        return new ContextWrapper(base);
    }
}
