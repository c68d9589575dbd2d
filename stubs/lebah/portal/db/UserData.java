/*
 * Stand-in for the portal's user accounts: kept in memory for as long as the program runs.
 */
package lebah.portal.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserData {
	static final Map<String, User> users = new ConcurrentHashMap<String, User>();

	public static User getUser(String userId) {
		return userId == null ? null : users.get(userId);
	}

	public static void updateSecondaryRoles(String userId, String[] roles) {
		User user = getUser(userId);
		if (user != null) {
			user.setSecondaryRoles(roles);
		}
	}
}
