/*
 * Keeps one Typeface per asset path in a static map guarded by the synchronized method; the first
 * call loads it through the given context's assets, and later calls return that same instance
 * whatever context they pass.
 */
package fr.torrolix.uiElements.typekit;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from assets, each path loaded once.
 */
public class Typekit {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface createFromAsset(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
