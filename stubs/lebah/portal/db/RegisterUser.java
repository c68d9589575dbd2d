/*
 * Stand-in for the portal's account registration, over the in-memory accounts of UserData.
 */
package lebah.portal.db;

public class RegisterUser {

	/** false when the user id is taken. */
	public static boolean add(String name, String userId, String password, String role, String css) {
		User user = new User(userId);
		if (UserData.users.putIfAbsent(userId, user) != null) {
			return false;
		}
		user.set(name, password, role, css);
		return true;
	}

	/** false when there is no such user. */
	public static boolean update(String name, String userId, String password, String role, String css) {
		User user = UserData.getUser(userId);
		if (user == null) {
			return false;
		}
		user.set(name, password, role, css);
		return true;
	}
}
