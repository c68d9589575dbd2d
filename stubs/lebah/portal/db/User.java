/*
 * Stand-in for the portal's user account, as kept by the sign-in stand-in (UserData).
 */
package lebah.portal.db;

public class User {
	private final String userId;
	private String name;
	private String password;
	private String role;
	private String css;
	private String[] secondaryRoles = new String[0];

	User(String userId) {
		this.userId = userId;
	}

	void set(String name, String password, String role, String css) {
		this.name = name;
		this.password = password;
		this.role = role;
		this.css = css;
	}

	void setSecondaryRoles(String[] secondaryRoles) {
		this.secondaryRoles = secondaryRoles;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getRole() {
		return role;
	}

	public String getCss() {
		return css;
	}

	public String[] getSecondaryRoles() {
		return secondaryRoles;
	}
}
