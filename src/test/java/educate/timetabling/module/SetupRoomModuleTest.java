/*
 * Tests the room setup screen and its sibling screens: listing and filtering rooms, adding and
 * editing a room field by field, ticking classroom types on and off, combining rooms, deleting
 * rooms, and linking a room to the classroom types of a learning activity type. Rooms are mostly
 * saved straight to the database through room(), and each test uses its own name prefix (sr1, sr2
 * and so on) and checks pages for those names.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupCampusesModule2Test.*;
import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.*;

public class SetupRoomModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupRoomModule";
	private static final String Q = M + "?command=";

	/**
	 * Builds a Room through row from the name, sets the code to the name in upper case and sets
	 * the capacity before saving; sr1 alpha gets the code SR1 ALPHA, which the code filter below
	 * relies on.
	 */
	static Room room(String name, int capacity) throws Exception {
		Room r = row(new Room(), null, name, null);
		r.setCode(name.toUpperCase());
		r.setCapacity(capacity);
		Portal.save(r);
		return r;
	}

	@Test
	public void listsAndFiltersRooms() throws Exception {
		room("sr1 alpha", 1);
		room("sr1 beta", 1);
		Portal p = new Portal("sr1", "admin");
		assertTrue(p.get(M).contains("sr1 alpha") && p.get("/c/educate.timetabling.module.SetupRoomToClassroomTypesModule").contains("sr1 beta"));
		// The filter value decodes to SR1 A, which matches the code SR1 ALPHA but not SR1 BETA.
		String page = p.get(Q + "filterByCode&filterByCode=SR1%20A");
		assertTrue(page.contains("sr1 alpha") && !page.contains("sr1 beta"));
		page = p.get(Q + "filterByName&filterByName=sr1%20b");
		assertTrue(page.contains("sr1 beta") && !page.contains("sr1 alpha") && p.get(Q + "listAllRooms").contains("sr1 alpha"));
	}

	@Test
	public void addsAndEditsARoom() throws Exception {
		Portal p = new Portal("sr2", "admin");
		String page = p.post(M, "command", "addRoom", "room_code", "SR2", "room_name", "sr2 room", "room_capacity", "30", "room_examCapacity", "15");
		assertTrue(page.contains("value=\"sr2 room\""));
		String r = id("Room", "sr2 room");
		assertEquals(15, Portal.find(Room.class, r).getExamCapacity());
		// Each update command names the room in roomId and reads the new value from a field
		// suffixed with that id, such as code_<id>; only the reply to the code update is checked
		// for Saved.
		assertTrue(p.post(M, "command", "updateCode", "roomId", r, "code_" + r, "SR2B").contains("Saved."));
		p.post(M, "command", "updateName", "roomId", r, "name_" + r, "sr2 new");
		p.post(M, "command", "updateCapacity", "roomId", r, "capacity_" + r, "31");
		p.post(M, "command", "updateExamCapacity", "roomId", r, "examCapacity_" + r, "16");
		Room room = Portal.find(Room.class, r);
		assertTrue("SR2B".equals(room.getCode()) && "sr2 new".equals(room.getName()) && room.getCapacity() == 31 && room.getExamCapacity() == 16);
	}

	@Test
	public void addsAndRemovesAClassroomType() throws Exception {
		String r = room("sr3 room", 1).getId();
		Portal.save(row(new ClassroomType(), "sr3ct", "sr3 type", null));
		Portal p = new Portal("sr3", "admin");
		String q = "select t from ClassroomType t join t.rooms r where t.id = 'sr3ct' and r.id = :r";
		// The tick field checkClassroomType_sr3ct_<room> set to 1 makes the command add the link;
		// the same command without that field removes it, as the second call shows.
		assertTrue(p.get(Q + "addDeleteClassroomType&roomId=" + r + "&classroomTypeId=sr3ct&checkClassroomType_sr3ct_" + r + "=1").contains("Added"));
		assertEquals(1, Portal.query(q, "r", r).size());
		assertTrue(p.get(Q + "listAllRooms").contains("classroomTypeId=sr3ct\">[x]</a>"));
		assertTrue(p.get(Q + "addDeleteClassroomType&roomId=" + r + "&classroomTypeId=sr3ct").contains("Removed"));
		assertEquals(0, Portal.query(q, "r", r).size());
	}

	@Test
	public void combinesRooms() throws Exception {
		// Capacities 10 and 20 show in the combining list as name (capacity), for example sr4 b
		// (20).
		String a = room("sr4 a", 10).getId(), b = room("sr4 b", 20).getId();
		Portal p = new Portal("sr4", "admin");
		assertTrue(p.get(Q + "combinedRoomList").contains("sr4 b (20)"));
		// roomIds is sent once per member room; the combined room gets its own code, name and
		// capacity 30, which here equals 10 + 20 but is given in the form.
		p.post(M, "command", "addCombinedRoom", "roomIds", a, "roomIds", b, "room_code", "AB", "room_name", "sr4 ab", "room_capacity", "30");
		Room ab = Portal.find(Room.class, id("Room", "sr4 ab"));
		assertTrue(ab.getCombined() && ab.getCombinedRooms().size() == 2 && ab.getCapacity() == 30);
		// A room that is itself a combination is left out of the list of rooms to combine.
		assertFalse(p.get(Q + "combinedRoomList").contains("sr4 ab"));
		assertTrue(p.get(Q + "getCombinedRoomList&roomId=" + ab.getId()).contains("value=\"" + b + "\" checked"));
		// Sending only a under roomIds_<ab> replaces the member set, so b drops out and one member
		// remains.
		assertTrue(p.post(M, "command", "updateCombinedRoom", "roomId", ab.getId(), "roomIds_" + ab.getId(), a).contains("sr4 ab"));
		assertEquals(1, Portal.find(Room.class, ab.getId()).getCombinedRooms().size());
	}

	@Test
	public void deletesOnlyARoomNothingUses() throws Exception {
		// Each of the three rooms is held by one kind of link: a is a member of combined room ab,
		// b holds a Classroom, and c is in a ClassroomType.
		Room a = room("sr5 a", 1), b = room("sr5 b", 1), c = room("sr5 c", 1);
		Room ab = row(new Room(), null, "sr5 ab", null);
		ab.setCombined(true);
		ab.getCombinedRooms().add(a);
		Classroom k = new Classroom();
		k.setRoom(b);
		ClassroomType type = row(new ClassroomType(), null, "sr5 type", null);
		type.getRooms().add(c);
		Portal.save(ab, k, type);
		Portal p = new Portal("sr5", "admin");
		// The first two deletions are refused with a message naming what uses the room; the third
		// goes through, the page has no <p>Room message, and c is also taken out of the type's
		// room list.
		assertTrue(p.get(Q + "deleteRoom&roomId=" + a.getId()).contains("Room is used as part of a combined rooms"));
		assertTrue(p.get(Q + "deleteRoom&roomId=" + b.getId()).contains("Room is being used in a Classroom schedule."));
		String page = p.get(Q + "deleteRoom&roomId=" + c.getId());
		assertTrue(!page.contains("sr5 c") && page.contains("sr5 a") && !page.contains("<p>Room"));
		assertNull(Portal.find(Room.class, c.getId()));
		assertTrue(Portal.find(ClassroomType.class, type.getId()).getRooms().isEmpty());
	}

	@Test
	public void activitiesScreenLinksEveryClassroomTypeOfAnActivityType() throws Exception {
		// Both classroom types point at the learning activity type sr6la, so ticking sr6la for the
		// room links the room to the two types, as the count of 2 shows.
		LearningActivityType lat = row(new LearningActivityType(), "sr6la", "sr6 lab", null);
		Portal.save(lat, row(new ClassroomType(), "sr6c1", "sr6 c1", lat), row(new ClassroomType(), "sr6c2", "sr6 c2", lat));
		String m = "/c/educate.timetabling.module.SetupRoomToActivitiesModule";
		Portal p = new Portal("sr6", "admin");
		p.post(m, "command", "addRoom", "room_code", "SR6", "room_name", "sr6 room", "room_capacity", "30", "room_examCapacity", "15");
		String r = id("Room", "sr6 room");
		assertEquals(15, Portal.find(Room.class, r).getExamCapacity());
		p.post(m, "command", "updateExamCapacity", "roomId", r, "examCapacity_" + r, "16");
		assertEquals(16, Portal.find(Room.class, r).getExamCapacity());
		String q = "select t from ClassroomType t join t.rooms r where r.id = :r";
		assertTrue(p.get(m + "?command=addDeleteLearningActivityType&roomId=" + r + "&learningActivityTypeId=sr6la&checkLearningActivityType_sr6la_" + r + "=1").contains("Added"));
		assertEquals(2, Portal.query(q, "r", r).size());
		assertTrue(p.get(m + "?command=listAllRooms").contains("learningActivityTypeId=sr6la\">[x]</a> sr6 lab"));
		// The same command without the tick field unlinks both types; they are ticked again so
		// that the delete below runs on a room that has classroom types, and the deletion still
		// goes through.
		p.get(m + "?command=addDeleteLearningActivityType&roomId=" + r + "&learningActivityTypeId=sr6la");
		assertEquals(0, Portal.query(q, "r", r).size());
		p.get(m + "?command=addDeleteLearningActivityType&roomId=" + r + "&learningActivityTypeId=sr6la&checkLearningActivityType_sr6la_" + r + "=1");
		assertFalse(p.get(m + "?command=deleteRoom&roomId=" + r).contains("sr6 room"));
		assertNull(Portal.find(Room.class, r));
	}
}
