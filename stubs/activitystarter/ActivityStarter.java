// Stand-in for the ActivityStarter library (not served here): fills the @Arg fields of an activity, in its
// class and superclasses, from the intent extras of the same name, by reflection.
package activitystarter;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;

public class ActivityStarter {
    public static void fill(Activity activity) {
        Bundle extras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        if (extras == null)
            return;
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Arg.class) && extras.containsKey(field.getName())) {
                    field.setAccessible(true);
                    try {
                        field.set(activity, extras.get(field.getName()));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
