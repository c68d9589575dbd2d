/*
 * User room management reuses SetupCampusesModule3 with no changes.
 */
package educate.timetabling.module;

public class RoomManagementUserModule  extends SetupCampusesModule3 {

}
