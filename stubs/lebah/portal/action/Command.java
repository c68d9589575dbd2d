/*
 * Stand-in for the portal framework's command annotation: marks a module method that the portal runs
 * when the request's "command" parameter carries the annotation's value.
 */
package lebah.portal.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
	String value();
}
