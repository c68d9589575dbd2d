/*
 * Exercises the campus setup screen with the shared helpers of SetupCampusesModule2Test. It adds
 * every level from state to room, renames each level, and deletes from the bottom up. It also
 * checks that room properties picked from lists are stored and selected again on reload.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupCampusesModule2Test.*;
import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.*;

public class SetupCampusesModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupCampusesModule";
	private static final String Q = M + "?command=";

	@Test
	public void addsAndShowsTheTree() throws Exception {
		Portal.campusFor("tree1");
		Portal p = new Portal("tree1", "admin");
		assertTrue(p.post(M, "command", "addState", "stateCode", "T", "stateName", "tree1 State").contains("value=\"tree1 State\""));
		String[] levels = { "State", "Campus", "Building", "Block", "Floor", "Room" };
		for (int i = 1; i < levels.length; i++) {
			// Same walk as the admin screen test, with the same field names, but here every
			// level's page shows the new name in an input.
			String pid = id(levels[i - 1], "tree1 " + levels[i - 1]), l = levels[i].toLowerCase();
			assertTrue(p.post(M, "command", "add" + levels[i], levels[i - 1].toLowerCase() + "Id", pid, l + "Code_" + pid, "X",
					l + "Name_" + pid, "tree1 " + levels[i]).contains("value=\"tree1 " + levels[i] + "\""));
		}
		// Both the main page and the campus list of the state show the tree down to the room.
		assertTrue(p.get(M).contains("tree1 Room") && p.get(Q + "listCampuses&stateId=" + id("State", "tree1 State")).contains("tree1 Room"));
		assertEquals("T", Portal.find(Room.class, id("Room", "tree1 Room")).getFloor().getBlock().getBuilding().getCampus().getState().getCode());
	}

	@Test
	public void renamesAndDeletesBottomUp() throws Exception {
		Floor f = floor("tree2", "tree2 Room", 1);
		// The room is also held by a classroom type, yet it can still be deleted below.
		ClassroomType type = row(new ClassroomType(), null, "tree2 type", null);
		type.getRooms().add(Portal.find(Room.class, id("Room", "tree2 Room")));
		Portal.save(type);
		Portal p = new Portal("tree2", "admin");
		String s = f.getBlock().getBuilding().getCampus().getState().getId();
		assertTrue(p.post(M, "command", "updateStateCode", "stateId", s, "stateCode_" + s, "N").contains("Saved."));
		p.post(M, "command", "updateStateName", "stateId", s, "stateName_" + s, "tree2 new");
		assertEquals("N", Portal.find(State.class, s).getCode());
		// Renames run room first, up to building; each new name must show on the main page.
		String[] levels = { "Room", "Floor", "Block", "Building" };
		for (String l : levels) {
			String i = id(l, "tree2 " + l), x = l.toLowerCase();
			p.post(M, "command", "update" + l, x + "Id", i, x + "Code_" + i, "N", x + "Name_" + i, "tree2 new " + l);
			assertTrue(p.get(M).contains("value=\"tree2 new " + l + "\""));
		}
		// The floor still holds its room, so it is kept.
		assertTrue(p.get(Q + "deleteFloor&floorId=" + f.getId()).contains("tree2 new Floor"));
		// Deletes run room, floor, block, building in that order, so each level is empty when its
		// turn comes.
		for (String l : levels) {
			String x = l.toLowerCase();
			assertFalse(p.get(Q + "delete" + l + "&" + x + "Id=" + id(l, "tree2 new " + l)).contains("tree2 new " + l));
		}
		assertNull(Portal.find(Block.class, f.getBlock().getId()));
	}

	@Test
	public void keepsDepartmentDescriptionAvailabilityAndActivityTypes() throws Exception {
		Floor f = floor("tree3", "tree3 Room", 1);
		String r = id("Room", "tree3 Room");
		// A division with no campus still appears in the room's lists.
		Division dv = row(new Division(), "tree3dv", "tree3 division", null);
		Portal.save(dv, row(new Department(), "tree3dp", "tree3 department", dv), row(new LearningActivityType(), "tree3la", "tree3 lab", null));
		Portal p = new Portal("tree3", "admin");
		assertTrue(p.get(Q + "roomProperties&roomId=" + r).contains("tree3 division"));
		// Departments are listed for the division even without a room id.
		assertTrue(p.post(M, "command", "selectDepartments", "divisionId", "tree3dv").contains("tree3 department"));
		String page = p.post(M, "command", "updateRoomProperties", "roomId", r, "description", "quiet", "departmentId", "tree3dp",
				"availability", "1", "activityTypeIds", "tree3la");
		assertTrue(page.contains("tree3 Room"));
		Room room = Portal.find(Room.class, r);
		assertTrue(room.getAvailability() && "quiet".equals(room.getDescription()) && room.getActivityTypes().size() == 1);
		page = p.get(Q + "roomProperties&roomId=" + r);
		// Reloaded properties mark the stored department as selected and the activity type as
		// checked.
		assertTrue(page.contains("selected>tree3 department") && page.contains("value=\"tree3la\" checked"));
	}
}
