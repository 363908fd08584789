// Stand-in for the ActivityStarter library's @Arg (not served here): marks a field filled from the intent
// extra of the same name.
package activitystarter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Arg {
}
