/*
 * wrap returns a context whose only change is the layout inflater: a clone of the base inflater,
 * bound to the wrapper and holding FontFactory. Each view inflated through it is created by the
 * enclosing AppCompatActivity's delegate, so AppCompat widgets still replace platform ones. Any
 * TextView, subclasses included, then gets the FONT asset from the Typekit cache.
 */
package fr.torrolix.uiElements.typekit;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Wraps an activity's base context (attachBaseContext): the text views that the activity inflates
 * get the app's font.
 */
public class TypekitContextWrapper {

    private static final String FONT = "Montserrat-Regular.ttf";

    public static Context wrap(Context base) {
        return new ContextWrapper(base) {
            // Built on the first request and reused for every later inflation through this
            // wrapper.
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name) {
                if (!LAYOUT_INFLATER_SERVICE.equals(name))
                    return super.getSystemService(name);
                if (inflater == null) {
                    // getBaseContext is needed because LayoutInflater.from(this) would call this
                    // getSystemService again while inflater is still null, recursing forever.
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                    inflater.setFactory2(new FontFactory());
                }
                return inflater;
            }
        };
    }

    /**
     * Takes the place of AppCompat's view factory: the activity's AppCompat delegate creates the
     * view, then a text view gets the font.
     */
    private static class FontFactory implements LayoutInflater.Factory2 {

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            Context activity = context;
            // Unwraps themed and other wrapper contexts until the activity is reached; with none,
            // view stays null and the inflater creates the view itself, without the font.
            while (!(activity instanceof AppCompatActivity) && activity instanceof ContextWrapper)
                activity = ((ContextWrapper) activity).getBaseContext();
            View view = activity instanceof AppCompatActivity
                    ? ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs) : null;
            if (view instanceof TextView)
                ((TextView) view).setTypeface(Typekit.createFromAsset(context, FONT));
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
