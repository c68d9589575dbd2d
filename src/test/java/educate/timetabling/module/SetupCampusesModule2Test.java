package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Category;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.Division;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.SubCategory;
import educate.timetabling.entity.SubCategoryType;
import educate.timetabling.entity.SubCategoryTypeDetail;

public class SetupCampusesModule2Test {
	private static final String M = "/c/educate.timetabling.module.RoomManagementAdminModule";

	/** A floor in a block of a building of the login's campus, with rooms of these names and capacities. */
	static Floor floor(String login, Object... rooms) {
		Building b = new Building();
		b.setName(login + " hall");
		b.setCampus(Portal.campusFor(login));
		Block k = new Block();
		k.setName(login + " block");
		k.setBuilding(b);
		Floor f = new Floor();
		f.setName(login + " floor");
		f.setBlock(k);
		Portal.save(b, k, f);
		for (int i = 0; i < rooms.length; i += 2) {
			Room r = new Room();
			r.setCode((String) rooms[i]);
			r.setName((String) rooms[i]);
			r.setCapacity((Integer) rooms[i + 1]);
			r.setFloor(f);
			Portal.save(r);
		}
		return f;
	}

	static <T> T named(Class<T> type, String name) {
		List<T> rows = Portal.query("select x from " + type.getName() + " x where x.name = :n", "n", name);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void addsEachLevelFromStateToRoom() throws Exception {
		Portal.campusFor("rm1");
		Portal p = new Portal("rm1", "admin");
		assertTrue(p.post(M, "command", "addState", "stateCode", "R1", "stateName", "rm1 state").contains("value=\"rm1 state\""));
		String s = named(State.class, "rm1 state").getId();
		assertTrue(p.post(M, "command", "addCampus", "stateId", s, "campusCode_" + s, "C", "campusName_" + s, "rm1 campus")
				.contains("value=\"rm1 campus\""));
		String c = named(Campus.class, "rm1 campus").getId();
		assertTrue(p.post(M, "command", "addBuilding", "campusId", c, "buildingCode_" + c, "B", "buildingName_" + c, "rm1 hall")
				.contains("Buildings of rm1 campus"));
		Building b = named(Building.class, "rm1 hall");
		assertEquals(c, b.getCampus().getId());
		assertTrue(p.post(M, "command", "addBlock", "buildingId", b.getId(), "blockCode_" + b.getId(), "K", "blockName_" + b.getId(), "rm1 block")
				.contains("value=\"rm1 block\""));
		String k = named(Block.class, "rm1 block").getId();
		assertTrue(p.post(M, "command", "addFloor", "blockId", k, "floorCode_" + k, "F", "floorName_" + k, "rm1 floor")
				.contains("value=\"rm1 floor\""));
		String f = named(Floor.class, "rm1 floor").getId();
		String page = p.post(M, "command", "addRoom", "floorId", f, "roomCode_" + f, "R9", "roomName_" + f, "rm1 room");
		assertTrue(page.contains("Room R9 rm1 room") && page.contains("name=\"isNew\" value=\"true\""));
		Room r = named(Room.class, "rm1 room");
		assertEquals(f, r.getFloor().getId());
		assertTrue(r.getSequence() > 0 && !r.getImported());
	}

	@Test
	public void browsesTheTree() throws Exception {
		Floor f = floor("rm2", "rm2 room", 10);
		Block k = f.getBlock();
		Campus c = k.getBuilding().getCampus();
		Portal p = new Portal("rm2", "admin");
		assertTrue(p.get(M).contains("My campus: Campus of rm2") && p.get(M + "?command=listStates").contains("State of rm2"));
		assertTrue(p.get(M + "?command=listCampuses&stateId=" + c.getState().getId()).contains("value=\"Campus of rm2\""));
		assertTrue(p.get(M + "?command=listBuildings&campusId=" + c.getId()).contains("value=\"rm2 hall\""));
		assertTrue(p.get(M + "?command=listBlocks&buildingId=" + k.getBuilding().getId()).contains("value=\"rm2 block\""));
		assertTrue(p.get(M + "?command=listFloors&blockId=" + k.getId()).contains("value=\"rm2 floor\""));
		assertTrue(p.get(M + "?command=listFloorsAndRooms&blockId=" + k.getId()).contains("rm2 room</a> (10)"));
		assertTrue(p.get(M + "?command=listRooms&floorId=" + f.getId()).contains("value=\"rm2 room\""));
	}

	@Test
	public void deletesOnlyWhatHoldsNothing() throws Exception {
		Floor f = floor("rm3", "rm3 room", 10);
		Block k = f.getBlock();
		Building b = k.getBuilding();
		State s = new State();
		s.setName("rm3 state");
		Campus c = new Campus();
		c.setName("rm3 campus");
		c.setState(s);
		Portal.save(s, c);
		Portal p = new Portal("rm3", "admin");
		String page = p.get(M + "?command=deleteFloor&floorId=" + f.getId() + "&blockId=" + k.getId());
		assertTrue(page.contains("value=\"rm3 floor\"") && Portal.find(Floor.class, f.getId()) != null);
		assertTrue(p.get(M + "?command=deleteState&stateId=" + s.getId()).contains("value=\"rm3 state\""));
		assertFalse(p.get(M + "?command=deleteRoom&floorId=" + f.getId() + "&roomId=" + named(Room.class, "rm3 room").getId()).contains("rm3 room"));
		assertFalse(p.get(M + "?command=deleteFloor&floorId=" + f.getId() + "&blockId=" + k.getId()).contains("rm3 floor"));
		assertFalse(p.get(M + "?command=deleteBlock&blockId=" + k.getId() + "&buildingId=" + b.getId()).contains("rm3 block"));
		assertFalse(p.get(M + "?command=deleteBuilding&buildingId=" + b.getId() + "&campusId=" + b.getCampus().getId()).contains("rm3 hall"));
		assertFalse(p.get(M + "?command=deleteCampus&campusId=" + c.getId() + "&stateId=" + s.getId()).contains("rm3 campus"));
		assertFalse(p.get(M + "?command=deleteState&stateId=" + s.getId()).contains("rm3 state"));
		assertNull(Portal.find(State.class, s.getId()));
		assertNull(Portal.find(Block.class, k.getId()));
	}

	@Test
	public void renamesEachLevel() throws Exception {
		Floor f = floor("rm4", "rm4 room", 10);
		Block k = f.getBlock();
		Campus c = k.getBuilding().getCampus();
		String s = c.getState().getId(), b = k.getBuilding().getId(), r = named(Room.class, "rm4 room").getId();
		Portal p = new Portal("rm4", "admin");
		assertTrue(p.post(M, "command", "updateStateCode", "stateId", s, "stateCode_" + s, "S4").contains("Saved."));
		p.post(M, "command", "updateStateName", "stateId", s, "stateName_" + s, "rm4 state");
		p.post(M, "command", "updateCampus", "campusId", c.getId(), "campusCode_" + c.getId(), "C4", "campusName_" + c.getId(), "rm4 campus");
		p.post(M, "command", "updateBuilding", "buildingId", b, "buildingCode_" + b, "B4", "buildingName_" + b, "rm4 new hall");
		p.post(M, "command", "updateBlock", "blockId", k.getId(), "blockCode_" + k.getId(), "K4", "blockName_" + k.getId(), "rm4 new block");
		p.post(M, "command", "updateFloor", "floorId", f.getId(), "floorCode_" + f.getId(), "F4", "floorName_" + f.getId(), "rm4 new floor");
		p.post(M, "command", "updateRoom", "roomId", r, "roomCode_" + r, "R4", "roomName_" + r, "rm4 new room");
		assertEquals("S4", named(State.class, "rm4 state").getCode());
		assertEquals("C4", named(Campus.class, "rm4 campus").getCode());
		assertEquals("B4", named(Building.class, "rm4 new hall").getCode());
		assertEquals("K4", named(Block.class, "rm4 new block").getCode());
		assertEquals("F4", named(Floor.class, "rm4 new floor").getCode());
		Room room = named(Room.class, "rm4 new room");
		assertTrue("R4".equals(room.getCode()) && room.getSequence() > 0);
	}

	@Test
	public void setsRoomPropertiesThroughTheDependentLists() throws Exception {
		Floor f = floor("rm5", "rm5 room", 10);
		Room room = named(Room.class, "rm5 room");
		Division dv = new Division();
		dv.setId("rm5dv");
		dv.setName("rm5 division");
		dv.setCampus(f.getBlock().getBuilding().getCampus());
		Department dp = new Department();
		dp.setId("rm5dp");
		dp.setName("rm5 department");
		dp.setDivision(dv);
		Category ca = new Category();
		ca.setId("rm5ca");
		ca.setName("rm5 category");
		SubCategory sc = new SubCategory();
		sc.setId("rm5sc");
		sc.setName("rm5 sub");
		sc.setCategory(ca);
		SubCategoryType st = new SubCategoryType();
		st.setId("rm5st");
		st.setName("rm5 type");
		st.setSubCategory(sc);
		SubCategoryTypeDetail sd = new SubCategoryTypeDetail();
		sd.setId("rm5sd");
		sd.setName("rm5 detail");
		sd.setSubCategoryType(st);
		LearningActivityType lat = new LearningActivityType();
		lat.setName("rm5 lecture");
		ClassroomType ct = new ClassroomType();
		ct.setName("rm5 lecture room");
		ct.setLearningActivityType(lat);
		Portal.save(dv, dp, ca, sc, st, sd, lat, ct);
		Portal p = new Portal("rm5", "admin");
		assertTrue(p.get(M + "?command=roomProperties&roomId=" + room.getId()).contains("rm5 division"));
		String id = room.getId();
		assertTrue(p.post(M, "command", "selectDepartments", "roomId", id, "divisionId", "rm5dv").contains("rm5 department"));
		assertTrue(p.post(M, "command", "selectSubCategories", "roomId", id, "categoryId", "rm5ca").contains("rm5 sub"));
		assertTrue(p.post(M, "command", "selectSubCategoryTypes", "roomId", id, "subCategoryId", "rm5sc").contains("rm5 type"));
		assertTrue(p.post(M, "command", "selectSubCategoryTypeDetails", "roomId", id, "subCategoryTypeId", "rm5st").contains("rm5 detail"));
		String page = p.post(M, "command", "updateRoomProperties", "roomId", id, "description", "big", "departmentId", "rm5dp",
				"subCategoryTypeDetailId", "rm5sd", "capacity", "80", "examCapacity", "40", "epuCapacity", "5", "activityTypeIds", lat.getId(),
				"notAvailableRemarks", "repairs", "dateNotAvailableFrom", "01-03-2027", "dateNotAvailableTo", "05-03-2027",
				"timeNotAvailableFrom", "8:00 AM", "timeNotAvailableTo", "5:00 PM");
		assertTrue(page.contains(": capacity 80, exam capacity 40, EPU capacity 5, available false, department rm5 department"));
		room = Portal.find(Room.class, id);
		assertTrue("big".equals(room.getDescription()) && "rm5sd".equals(room.getSubCategoryTypeDetail().getId()));
		assertEquals("repairs", room.getNotAvailableRemarks());
		assertNotNull(room.getDateTimeNotAvailableTo());
		assertEquals(1, Portal.query("select r from ClassroomType t join t.rooms r where t.id = :t and r.id = :r", "t", ct.getId(), "r", id).size());
		page = p.get(M + "?command=roomProperties&roomId=" + id);
		assertTrue(page.contains("selected>rm5 department") && page.contains("selected>rm5 detail") && page.contains("value=\"01-03-2027\""));
		page = p.post(M, "command", "updateRoomProperties", "roomId", id, "isNew", "true", "capacity", "90", "availability", "1");
		assertTrue(page.contains("Rooms of floor rm5 floor") && page.contains("<td>90</td>"));
		room = Portal.find(Room.class, id);
		assertTrue(room.getAvailability() && room.getActivityTypes().size() == 1 && room.getDepartment() == null);
	}

	@Test
	public void combinesRoomsAndChangesTheCombination() throws Exception {
		Floor f = floor("rm6", "rm6 a", 30, "rm6 b", 20);
		String a = named(Room.class, "rm6 a").getId(), b = named(Room.class, "rm6 b").getId();
		Portal p = new Portal("rm6", "admin");
		assertTrue(p.get(M + "?command=createCombinedRoom&floorId=" + f.getId()).contains("rm6 b (20)"));
		String page = p.post(M, "command", "addCombinedRoom", "floorId", f.getId(), "roomIds", a, "roomIds", b,
				"combinedRoomCode", "AB", "combinedRoomName", "rm6 ab", "dateFrom", "01-01-2027", "dateTo", "31-12-2027");
		assertTrue(page.contains("value=\"rm6 ab\"") && page.contains("<td>50</td>"));
		Room ab = named(Room.class, "rm6 ab");
		assertTrue(ab.getCombined() && ab.getCombinedRooms().size() == 2 && ab.getCombinedRoomsDateFrom() != null);
		assertFalse(p.get(M + "?command=createCombinedRoom&floorId=" + f.getId()).contains("rm6 a"));
		assertTrue(p.get(M + "?command=editCombinedRoom&roomId=" + ab.getId()).contains("value=\"" + b + "\" checked"));
		assertTrue(p.post(M, "command", "updateCombinedRoom", "roomId", ab.getId(), "roomIds", a, "dateFrom", "", "dateTo", "").contains("Saved."));
		ab = Portal.find(Room.class, ab.getId());
		assertTrue(ab.getCapacity() == 30 && ab.getCombinedRooms().size() == 1);
	}

	@Test
	public void browsesAndSearchesRoomsByPage() throws Exception {
		Floor f = floor("rm7", "rm7 x1", 1, "rm7 x2", 2, "rm7 y", 3);
		Portal p = new Portal("rm7", "admin");
		String page = p.get(M + "?command=browseRooms&buildingId=" + f.getBlock().getBuilding().getId() + "&searchRoom=X&rowSize=1&pageNum=2");
		assertTrue(page.contains("rm7 x") && !page.contains("rm7 y") && page.contains("pageNum=2\">2</a> </p>"));
		page = p.get(M + "?command=browseRoomsInCampus&campusId=" + f.getBlock().getBuilding().getCampus().getId());
		assertTrue(page.contains("rm7 x1") && page.contains("rm7 y") && !page.contains("Pages"));
		page = p.get(M + "?command=listRooms&floorId=" + f.getId() + "&rowSize=2&pageNum=2");
		assertTrue(page.contains("rm7 y") && !page.contains("rm7 x1"));
	}

	@Test
	public void togglesTheImportedMark() throws Exception {
		floor("rm8", "rm8 room", 10);
		String r = named(Room.class, "rm8 room").getId();
		Portal p = new Portal("rm8", "admin");
		assertTrue(p.get(M + "?command=toggleImported&roomId=" + r).contains("Saved."));
		assertTrue(Portal.find(Room.class, r).getImported());
		p.get(M + "?command=toggleImported&roomId=" + r);
		assertFalse(Portal.find(Room.class, r).getImported());
	}

	@Test
	public void userScreenKeepsToTheUsersCampus() throws Exception {
		floor("rm9", "rm9 room", 10);
		Floor other = floor("rm10");
		Portal p = new Portal("rm9", "user");
		String u = "/c/educate.timetabling.module.RoomManagementUserModule";
		assertTrue(p.get(u).contains("Buildings of Campus of rm9") && p.get(u).contains("rm9 hall"));
		String page = p.get(u + "?command=listBuildings&campusId=" + other.getBlock().getBuilding().getCampus().getId());
		assertTrue(page.contains("rm9 hall") && !page.contains("rm10 hall") && !page.contains("command=listCampuses"));
	}
}
