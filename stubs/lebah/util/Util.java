/*
 * Stand-in for the portal framework's template helper; the modules only put an instance into the
 * context as "util", and the templates of this project call nothing on it.
 */
package lebah.util;

public class Util {
}
