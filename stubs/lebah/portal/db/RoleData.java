/*
 * Stand-in for the portal's roles: the roles that the portal's accounts hold.
 */
package lebah.portal.db;

import java.util.List;
import java.util.TreeSet;

public class RoleData {

	public static List<String> getRoles() {
		TreeSet<String> roles = new TreeSet<String>();
		for (User user : UserData.users.values()) {
			if (user.getRole() != null) {
				roles.add(user.getRole());
			}
		}
		return new java.util.ArrayList<String>(roles);
	}
}
