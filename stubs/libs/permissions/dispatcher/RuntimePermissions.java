/*
 * PermissionsDispatcher (2.x API), small replacement: the annotations mark what the hand-written
 * ScanForBTActivityPermissionsDispatcher does; no annotation processor runs.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
