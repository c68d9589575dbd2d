/*
 * Stand-in for the portal framework's id maker: unique ids from the clock, one millisecond apart.
 */
package lebah.db;

public class UniqueID {
	private static long last;

	public static synchronized String getUID() {
		long now = System.currentTimeMillis();
		last = now > last ? now : last + 1;
		return Long.toString(last);
	}
}
