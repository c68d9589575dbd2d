/*
 * Tests the admin room management screen over the State, Campus, Building, Block, Floor, Room
 * hierarchy, and the user screen bound to one campus. The static helpers floor, row and id build
 * and look up fixtures and are reused by other test classes. Each test names its rows after its
 * own login, so lookups by name do not collide between tests. The checks cover adding, browsing,
 * renaming, guarded deleting, room properties, combined rooms, paging and the imported mark.
 */
package educate.timetabling.module;

import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.*;

public class SetupCampusesModule2Test {
	private static final String M = "/c/educate.timetabling.module.RoomManagementAdminModule";
	private static final String Q = M + "?command=";

	/** A floor in a block of a building of the login's campus, with rooms of these names and capacities. */
	static Floor floor(String u, Object... rooms) throws Exception {
		// Ids are left null so saving assigns them; each level is linked to the one above by the
		// row helper.
		Building b = row(new Building(), null, u + " Building", Portal.campusFor(u));
		Block k = row(new Block(), null, u + " Block", b);
		Floor f = row(new Floor(), null, u + " Floor", k);
		Portal.save(b, k, f);
		// Room arguments are read as name and capacity pairs, e.g. ("a", 30, "b", 20) gives two
		// rooms; a missing capacity or a wrong type makes the cast or index step fail.
		for (int i = 0; i < rooms.length; i += 2) {
			Room r = row(new Room(), null, (String) rooms[i], f);
			r.setCapacity((Integer) rooms[i + 1]);
			Portal.save(r);
		}
		return f;
	}

	/** The entity with this id and name, linked to the parent through the setter of the parent's type. */
	static <T> T row(T e, String id, String name, Object parent) throws Exception {
		// Reflection needs public setId(String) and setName(String) on the entity; without them
		// getMethod throws NoSuchMethodException.
		e.getClass().getMethod("setId", String.class).invoke(e, id);
		e.getClass().getMethod("setName", String.class).invoke(e, name);
		// The parent is passed to each public setter whose first parameter type is exactly the
		// parent's runtime class, e.g. a Building parent reaches Block.setBuilding; a subclass
		// instance would not match, and a null parent links nothing.
		for (java.lang.reflect.Method m : e.getClass().getMethods()) {
			if (parent != null && m.getName().startsWith("set") && m.getParameterTypes()[0] == parent.getClass()) {
				m.invoke(e, parent);
			}
		}
		return e;
	}

	/** The id of the entity of this class (simple name) and name. */
	static String id(String type, String name) {
		// Returns the first match only and throws when none exists, so names must be unique, which
		// the login prefixes provide.
		return (String) Portal.query("select x.id from educate.timetabling.entity." + type + " x where x.name = :n", "n", name).get(0);
	}

	@Test
	public void addsEachLevelFromStateToRoom() throws Exception {
		Portal.campusFor("rm1");
		Portal p = new Portal("rm1", "admin");
		assertTrue(p.post(M, "command", "addState", "stateCode", "R", "stateName", "rm1 State").contains("value=\"rm1 State\""));
		String[] levels = { "State", "Campus", "Building", "Block", "Floor", "Room" };
		// Each pass adds the next level under the one just made. E.g. i = 2 posts addBuilding with
		// campusId = pid and fields buildingCode_pid = "X" and buildingName_pid = "rm1 Building".
		for (int i = 1; i < levels.length; i++) {
			String pid = id(levels[i - 1], "rm1 " + levels[i - 1]), l = levels[i].toLowerCase();
			String page = p.post(M, "command", "add" + levels[i], levels[i - 1].toLowerCase() + "Id", pid, l + "Code_" + pid, "X",
					l + "Name_" + pid, "rm1 " + levels[i]);
			// Levels up to Floor show the new name in an input; the room list prints code then
			// name, giving "Room X rm1 Room".
			assertTrue(page.contains(i < 5 ? "value=\"rm1 " + levels[i] + "\"" : "Room X rm1 Room"));
		}
		Room r = Portal.find(Room.class, id("Room", "rm1 Room"));
		// The room walks back up to the state coded "R" and has been given a positive sequence.
		assertTrue(r.getFloor().getBlock().getBuilding().getCampus().getState().getCode().equals("R") && r.getSequence() > 0);
	}

	@Test
	public void browsesTheTree() throws Exception {
		Floor f = floor("rm2", "rm2 Room", 10);
		Block k = f.getBlock();
		Campus c = k.getBuilding().getCampus();
		Portal p = new Portal("rm2", "admin");
		assertTrue(p.get(M).contains("My campus: Campus of rm2") && p.get(Q + "listStates").contains("State of rm2"));
		assertTrue(p.get(Q + "listCampuses&stateId=" + c.getState().getId()).contains("Campus of rm2"));
		assertTrue(p.get(Q + "listBuildings&campusId=" + c.getId()).contains("rm2 Building"));
		assertTrue(p.get(Q + "listBlocks&buildingId=" + k.getBuilding().getId()).contains("rm2 Block"));
		assertTrue(p.get(Q + "listFloors&blockId=" + k.getId()).contains("rm2 Floor"));
		// The combined floor and room list shows each room's capacity in brackets.
		assertTrue(p.get(Q + "listFloorsAndRooms&blockId=" + k.getId()).contains("rm2 Room</a> (10)"));
		assertTrue(p.get(Q + "listRooms&floorId=" + f.getId()).contains("rm2 Room"));
	}

	@Test
	public void deletesOnlyWhatHoldsNothing() throws Exception {
		Floor f = floor("rm3", "rm3 Room", 10);
		Block k = f.getBlock();
		// A state with its own campus, and a room held both by a classroom type and by a combined
		// room, so several deletes should be refused first.
		State s = row(new State(), null, "rm3 State", null);
		Campus c = row(new Campus(), null, "rm3 Campus", s);
		Room room = Portal.find(Room.class, id("Room", "rm3 Room"));
		ClassroomType type = row(new ClassroomType(), null, "rm3 type", null);
		type.getRooms().add(room);
		Room combined = row(new Room(), null, "rm3 Combined", null);
		combined.getCombinedRooms().add(room);
		Portal.save(s, c, type, combined);
		Portal p = new Portal("rm3", "admin");
		// The floor still holds a room, so it stays and its name is still on the page.
		assertTrue(p.get(Q + "deleteFloor&floorId=" + f.getId() + "&blockId=" + k.getId()).contains("rm3 Floor"));
		// The state still holds a campus, so it stays as well.
		assertTrue(p.get(Q + "deleteState&stateId=" + s.getId()).contains("rm3 State"));
		// Once the room is gone, each level below can be deleted in turn, working upward.
		assertFalse(p.get(Q + "deleteRoom&floorId=" + f.getId() + "&roomId=" + id("Room", "rm3 Room")).contains("rm3 Room"));
		assertFalse(p.get(Q + "deleteFloor&floorId=" + f.getId() + "&blockId=" + k.getId()).contains("rm3 Floor"));
		assertFalse(p.get(Q + "deleteBlock&blockId=" + k.getId() + "&buildingId=" + k.getBuilding().getId()).contains("rm3 Block"));
		String b = "&campusId=" + k.getBuilding().getCampus().getId();
		assertFalse(p.get(Q + "deleteBuilding&buildingId=" + k.getBuilding().getId() + b).contains("rm3 Building"));
		assertFalse(p.get(Q + "deleteCampus&campusId=" + c.getId() + "&stateId=" + s.getId()).contains("rm3 Campus"));
		assertFalse(p.get(Q + "deleteState&stateId=" + s.getId()).contains("rm3 State"));
		assertNull(Portal.find(State.class, s.getId()));
		assertNull(Portal.find(Block.class, k.getId()));
		// Deleting the room also removed it from the combined room's list.
		assertTrue(Portal.find(Room.class, combined.getId()).getCombinedRooms().isEmpty());
	}

	@Test
	public void renamesEachLevel() throws Exception {
		String s = floor("rm4", "rm4 Room", 10).getBlock().getBuilding().getCampus().getState().getId();
		Portal p = new Portal("rm4", "admin");
		// The state changes code and name by two commands; the levels below change both in one.
		assertTrue(p.post(M, "command", "updateStateCode", "stateId", s, "stateCode_" + s, "N").contains("Saved."));
		p.post(M, "command", "updateStateName", "stateId", s, "stateName_" + s, "rm4 new");
		for (String l : new String[] { "Campus", "Building", "Block", "Floor", "Room" }) {
			// The campus made by Portal.campusFor is named "Campus of " plus the login, not after
			// the prefix pattern.
			String i = id(l, l.equals("Campus") ? "Campus of rm4" : "rm4 " + l), x = l.toLowerCase();
			p.post(M, "command", "update" + l, x + "Id", i, x + "Code_" + i, "N", x + "Name_" + i, "rm4 new");
			assertEquals(i, Portal.query("select x.id from educate.timetabling.entity." + l + " x where x.code = 'N' and x.name = 'rm4 new'").get(0));
		}
		assertEquals(s, id("State", "rm4 new"));
		assertTrue(Portal.find(Room.class, id("Room", "rm4 new")).getSequence() > 0);
	}

	@Test
	public void setsRoomPropertiesThroughTheDependentLists() throws Exception {
		Floor f = floor("rm5", "rm5 Room", 10);
		String id = id("Room", "rm5 Room");
		// Division hangs on the campus and SubCategory on a Category, feeding the chained lists
		// the screen offers.
		Division dv = row(new Division(), "rm5dv", "rm5 division", f.getBlock().getBuilding().getCampus());
		SubCategory sc = row(new SubCategory(), "rm5sc", "rm5 sub", row(new Category(), "rm5ca", "rm5 category", null));
		SubCategoryType st = row(new SubCategoryType(), "rm5st", "rm5 type", sc);
		LearningActivityType lat = row(new LearningActivityType(), "rm5la", "rm5 lecture", null);
		ClassroomType ct = row(new ClassroomType(), "rm5ct", "rm5 lecture room", lat);
		Portal.save(dv, row(new Department(), "rm5dp", "rm5 department", dv), sc.getCategory(), sc, st,
				row(new SubCategoryTypeDetail(), "rm5sd", "rm5 detail", st), lat, ct);
		Portal p = new Portal("rm5", "admin");
		assertTrue(p.get(Q + "roomProperties&roomId=" + id).contains("rm5 division"));
		// Each select command narrows the next list to the children of the chosen parent: division
		// to departments, then category, subcategory and type to details.
		assertTrue(p.post(M, "command", "selectDepartments", "roomId", id, "divisionId", "rm5dv").contains("rm5 department"));
		assertTrue(p.post(M, "command", "selectSubCategories", "roomId", id, "categoryId", "rm5ca").contains("rm5 sub"));
		assertTrue(p.post(M, "command", "selectSubCategoryTypes", "roomId", id, "subCategoryId", "rm5sc").contains("rm5 type"));
		assertTrue(p.post(M, "command", "selectSubCategoryTypeDetails", "roomId", id, "subCategoryTypeId", "rm5st").contains("rm5 detail"));
		String page = p.post(M, "command", "updateRoomProperties", "roomId", id, "description", "big", "departmentId", "rm5dp",
				"subCategoryTypeDetailId", "rm5sd", "capacity", "80", "examCapacity", "40", "epuCapacity", "5", "activityTypeIds", "rm5la",
				"notAvailableRemarks", "repairs", "dateNotAvailableFrom", "01-03-2027", "dateNotAvailableTo", "05-03-2027",
				"timeNotAvailableFrom", "8:00 AM", "timeNotAvailableTo", "5:00 PM");
		// Availability is not sent, so the summary reports it as false.
		assertTrue(page.contains(": capacity 80, exam capacity 40, EPU capacity 5, available false, department rm5 department"));
		// Choosing activity type rm5la attaches the room to the classroom type that lists it.
		assertEquals(1, Portal.query("select r from ClassroomType t join t.rooms r where t.id = 'rm5ct' and r.id = :r", "r", id).size());
		page = p.get(Q + "roomProperties&roomId=" + id);
		assertTrue(page.contains("value=\"big\"") && page.contains("selected>rm5 detail") && page.contains("value=\"5:00 PM\""));
		// With isNew the screen goes back to the floor's room list. The room then has no
		// department while its activity type and remarks remain, since this post sent neither.
		page = p.post(M, "command", "updateRoomProperties", "roomId", id, "isNew", "true", "capacity", "90", "availability", "1");
		assertTrue(page.contains("Rooms of floor rm5 Floor") && page.contains("<td>90</td>"));
		Room room = Portal.find(Room.class, id);
		assertTrue(room.getAvailability() && room.getActivityTypes().size() == 1 && room.getDepartment() == null);
		assertEquals("repairs", room.getNotAvailableRemarks());
	}

	@Test
	public void combinesRoomsAndChangesTheCombination() throws Exception {
		// Rooms of capacity 30 and 20, so the combination starts at 30 + 20 = 50.
		Floor f = floor("rm6", "rm6 a", 30, "rm6 b", 20);
		String a = id("Room", "rm6 a"), b = id("Room", "rm6 b");
		Portal p = new Portal("rm6", "admin");
		assertTrue(p.get(Q + "createCombinedRoom&floorId=" + f.getId()).contains("rm6 b (20)"));
		String page = p.post(M, "command", "addCombinedRoom", "floorId", f.getId(), "roomIds", a, "roomIds", b,
				"combinedRoomCode", "AB", "combinedRoomName", "rm6 ab", "dateFrom", "01-01-2027", "dateTo", "31-12-2027");
		assertTrue(page.contains("value=\"rm6 ab\"") && page.contains("<td>50</td>"));
		Room ab = Portal.find(Room.class, id("Room", "rm6 ab"));
		assertTrue(ab.getCombined() && ab.getCombinedRooms().size() == 2 && ab.getCombinedRoomsDateFrom() != null);
		// A room already in a combination no longer appears in the create list.
		assertFalse(p.get(Q + "createCombinedRoom&floorId=" + f.getId()).contains("rm6 a"));
		assertTrue(p.get(Q + "editCombinedRoom&roomId=" + ab.getId()).contains("value=\"" + b + "\" checked"));
		// Keeping only room a brings the combined capacity down to a's 30.
		assertTrue(p.post(M, "command", "updateCombinedRoom", "roomId", ab.getId(), "roomIds", a).contains("Saved."));
		ab = Portal.find(Room.class, ab.getId());
		assertTrue(ab.getCapacity() == 30 && ab.getCombinedRooms().size() == 1);
	}

	@Test
	public void browsesAndSearchesRoomsByPage() throws Exception {
		Floor f = floor("rm7", "rm7 x1", 1, "rm7 x2", 2, "rm7 y", 3);
		Portal p = new Portal("rm7", "admin");
		// The search "X" finds both x rooms whatever the case; with one row per page, page 2 shows
		// one of them and never "rm7 y".
		String page = p.get(Q + "browseRooms&buildingId=" + f.getBlock().getBuilding().getId() + "&searchRoom=X&rowSize=1&pageNum=2");
		assertTrue(page.contains("rm7 x") && !page.contains("rm7 y") && page.contains("pageNum=2\">2</a> </p>"));
		page = p.get(Q + "browseRoomsInCampus&campusId=" + f.getBlock().getBuilding().getCampus().getId());
		// Browsing a whole campus shows all rooms with no paging.
		assertTrue(page.contains("rm7 x1") && page.contains("rm7 y") && !page.contains("Pages"));
		// Two rows per page over three rooms puts "rm7 y" alone on page 2.
		page = p.get(Q + "listRooms&floorId=" + f.getId() + "&rowSize=2&pageNum=2");
		assertTrue(page.contains("rm7 y") && !page.contains("rm7 x1"));
	}

	@Test
	public void togglesTheImportedMark() throws Exception {
		floor("rm8", "rm8 Room", 10);
		String r = id("Room", "rm8 Room");
		Portal p = new Portal("rm8", "admin");
		// Each toggle flips the stored flag, first to true and then back.
		assertTrue(p.get(Q + "toggleImported&roomId=" + r).contains("Saved.") && Portal.find(Room.class, r).getImported());
		p.get(Q + "toggleImported&roomId=" + r);
		assertFalse(Portal.find(Room.class, r).getImported());
	}

	@Test
	public void userScreenKeepsToTheUsersCampus() throws Exception {
		// Two floors on two logins' campuses; the user role must stay on its own.
		floor("rm9");
		Floor other = floor("rm10");
		Portal p = new Portal("rm9", "user");
		String u = "/c/educate.timetabling.module.RoomManagementUserModule";
		assertTrue(p.get(u).contains("Buildings of Campus of rm9") && p.get(u).contains("rm9 Building"));
		// Asking for the other campus by id still shows the user's own buildings and gives no link
		// up to campuses.
		String page = p.get(u + "?command=listBuildings&campusId=" + other.getBlock().getBuilding().getCampus().getId());
		assertTrue(page.contains("rm9 Building") && !page.contains("rm10") && !page.contains("command=listCampuses"));
	}
}
