/*
 * Admin room management reuses SetupCampusesModule2 with no changes.
 */
package educate.timetabling.module;

public class RoomManagementAdminModule extends SetupCampusesModule2 {
	
}
