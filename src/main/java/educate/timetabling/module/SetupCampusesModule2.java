/*
 * Maintains a location hierarchy of states, campuses, buildings, blocks, floors and rooms, along
 * with each room's properties and any combined rooms built from other rooms. Each @Command method
 * reads request parameters through getParam, loads or changes entities through the shared db
 * field, puts results into the template context and returns a template path under path. Add and
 * delete commands finish by calling the matching list command, so the request must still carry
 * that list command's parent id parameter. A delete goes ahead only when no child exists one level
 * down. Update commands change a loaded entity and then run a begin/commit pair as their only
 * write step.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.SubCategoryTypeDetail;
import educate.timetabling.entity.TimetableUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupCampusesModule2 extends LebahModule {

	/**
	 * One persistence helper shared by every command of this module instance; each write wraps its
	 * own begin/commit pair.
	 */
	protected DbPersistence db = new DbPersistence();
	/**
	 * Prefix for every returned template path, so all views of this module resolve under one
	 * folder.
	 */
	protected String path = "apps/timetabling2/setupTimetableParams2";
	
	/**
	 * Filled by preProcess from UserUtil; state is only assigned when a campus was found,
	 * otherwise it keeps its earlier value.
	 */
	protected Campus campus;
	protected State state;
	protected String userId;
	/**
	 * Only assigned here in this class, so the templates always receive true unless a subclass
	 * changes it.
	 */
	protected boolean isAdmin = true;
	protected TimetableUser user = null;
	
	public void preProcess() {
		System.out.println(command);
		
		// These two patterns match the ones updateRoomProperties parses, so dates shown by the
		// templates can be posted back unchanged.
		context.put("df", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("tf", new SimpleDateFormat("h:mm a"));
		
		// The login id comes from the portal session attribute and is used both for the user
		// lookup and for every audit log entry.
		userId = (String) request.getSession().getAttribute("_portal_login");		
		user = (TimetableUser) db.get("select u from TimetableUser u where u.userId = '" + userId + "'");
		context.put("user", user);
				
		campus = UserUtil.getCampus(request, db);
		if (campus != null)
			state = campus.getState();
		context.put("campus", campus);
		context.put("state", state);
		context.put("isAdmin", isAdmin);	
	}
	
	// doubles single quotes so a request value can be embedded in a quoted query literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The entry page is the state list, the top of the hierarchy.
	 */
	public String start() {
		listStates();
		return path + "/start.vm";
	}
	
	@Command("listStates")
	public String listStates() {
		List list = db.list("select s from educate.timetabling.entity.State s order by s.name");
		context.put("states", list);
		return path + "/listStates.vm";
	}
	
	@Command("addState")
	public String addState() {
		State state = new State();
		state.setCode(getParam("stateCode"));
		state.setName(getParam("stateName"));
		db.begin();
		db.persist(state);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add state " + state.getName(), request.getRemoteAddr());
		
		return listStates();
	}
	
	/**
	 * A state that still has campuses is left in place, and the same list is shown again with no
	 * message.
	 */
	@Command("deleteState")
	public String deleteState() {
		String stateId = getParam("stateId");
		State state = db.find(State.class, stateId);
		
		// The id is quote-escaped before it goes into the literal, so the child check matches the
		// id exactly as posted.
		List list = db.list("select c from educate.timetabling.entity.Campus c where c.state.id = '" + escapeQuotes(stateId) + "'");
		if (list.size() == 0) {
			db.begin();
			db.remove(state);
			db.commit();
			AuditTrailLogger.Log(userId, "Delete state " + state.getName(), request.getRemoteAddr());
		}
		return listStates();
	}
	
	/**
	 * Needs the stateId parameter; addCampus and deleteCampus call this and rely on the same
	 * request carrying it.
	 */
	@Command("listCampuses")
	public String listCampuses() {
		State state = db.find(State.class, getParam("stateId"));
		context.put("state", state);
		List list = db.list("select c from Campus c where c.state.id = '" + state.getId() + "' order by c.name");		
		context.put("campuses", list);
		return path + "/listCampuses.vm";
	}
	
	/**
	 * Needs campusId; deleteBuilding calls this after a delete, so its request must carry campusId
	 * as well as buildingId.
	 */
	@Command("listBuildings")
	public String listBuildings() {
		Campus campus = db.find(Campus.class, getParam("campusId"));
		context.put("campus", campus);		
		List list = db.list("select b from educate.timetabling.entity.Building b where b.campus.id = '" + campus.getId() + "' order by b.name");		
		context.put("buildings", list);
		return path + "/listBuildings.vm";
	}
	
	/**
	 * Needs buildingId; deleteBlock calls this, so its request must carry buildingId as well as
	 * blockId.
	 */
	@Command("listBlocks")
	public String listBlocks() {
		Building building = db.find(Building.class, getParam("buildingId"));
		context.put("building", building);
		List list = db.list("select b from educate.timetabling.entity.Block b where b.building.id = '" + building.getId() + "' order by b.name");		
		context.put("blocks", list);
		return path + "/listBlocks.vm";
	}
	
	/**
	 * Needs blockId; deleteFloor calls this, so its request must carry blockId as well as floorId.
	 */
	@Command("listFloors")
	public String listFloors() {
		Block block = db.find(Block.class, getParam("blockId"));
		context.put("block", block);
		List list = db.list("select f from educate.timetabling.entity.Floor f where f.block.id = '" + block.getId() + "' order by f.name");		
		context.put("floors", list);
		return path + "/listFloors.vm";
	}
	
	/**
	 * Only the block goes into the context; the template reaches the floors and rooms through the
	 * block itself.
	 */
	@Command("listFloorsAndRooms")
	public String listFloorsAndRooms() {
		Block block = db.find(Block.class, getParam("blockId"));
		context.put("block", block);
		return path + "/listFloorsAndRooms.vm";
	}
	
	@Command("listRooms")
	public String listRooms() {
		Floor floor = db.find(Floor.class, getParam("floorId"));
		return listRoomsOfFloor(floor);
	}
	
	/**
	 * Pages through a floor's rooms, optionally filtered by a case-insensitive name match; shared
	 * by listRooms and by updateRoomProperties after a new room is saved.
	 */
	private String listRoomsOfFloor(Floor floor) {
		System.out.println("floor = " + floor);
		context.put("floor", floor);
		String searchRoom = getParam("searchRoom");
		System.out.println("search room = " + searchRoom);
		context.put("searchRoom", searchRoom);
		
		// A missing or non-numeric rowSize or pageNum falls back to 5 rows and page 1; rowSize
		// must be non-zero for the page count below.
		int rowSize = 5;
		try {
			rowSize = Integer.parseInt(getParam("rowSize"));
		}
		catch (Exception err) { }
		int pageNum = 1;
		try {
			pageNum = Integer.parseInt(getParam("pageNum"));
		}
		catch (Exception err) { }
		
		// Zero-based offset of the first row on the page, e.g. pageNum 3 with rowSize 5 gives
		// rowStart 10; page 1 or lower stays at 0.
		int rowStart = 0;
		if (pageNum > 1) {
			rowStart = (pageNum - 1) * rowSize;		
		}
		
		context.put("rowStart", rowStart);
		context.put("pageNum", pageNum);
		
		String countQuery = "select count(r) from educate.timetabling.entity.Room r where r.floor.id = '" + floor.getId() + "'";
		// The count and the row queries get the same filter, so the page count matches the rows
		// that can be shown; both sides are lowercased to make the match case-insensitive.
		if (!"".equals(searchRoom)) {
			countQuery += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		Long longCount = (Long) db.get(countQuery);
		int count = 0;		
		if (longCount != null)
			count = longCount.intValue();
		// Ceiling division: 12 rooms with rowSize 5 gives 2 full pages, plus 1 for the remainder
		// of 2, so 3 pages; 0 rooms gives 0 pages.
		int numOfPages = count / rowSize;
		int d = count % rowSize;
		if (d > 0)
			numOfPages++;
		context.put("numOfPages", numOfPages);
	
		String sql = "select r from educate.timetabling.entity.Room r where r.floor.id = '" + floor.getId() + "'";
		if (!"".equals(searchRoom)) {
			sql += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		String query = sql + " order by r.name";		
		// rowStart and rowSize are passed as the page window, and ordering by name keeps pages
		// stable between requests.
		List list = db.list(query, rowStart, rowSize);
		
		context.put("rooms", list);
		return path + "/listRooms.vm";
	}
	
	/**
	 * Needs stateId; the code and name inputs are suffixed with the state id, e.g.
	 * campusCode_<stateId>, so each state row on the page posts its own fields.
	 */
	@Command("addCampus")
	public String addCampus() {
		State state = db.find(State.class, getParam("stateId"));
		
		Campus campus = new Campus();
		campus.setCode(getParam("campusCode_" + state.getId()));
		campus.setName(getParam("campusName_" + state.getId()));
		campus.setState(state);
		// Adding the campus to the state's collection as well as setting its state keeps both
		// sides of the link matching in memory.
		state.getCampuses().add(campus);
		
		db.begin();
		db.persist(campus);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add campus " + campus.getName(), request.getRemoteAddr());
		
		return listCampuses();
	}
	
	/**
	 * Removes the campus only when no building refers to it; it is dropped from its state's
	 * collection first so the loaded state no longer lists it.
	 */
	@Command("deleteCampus")
	public String deleteCampus() {
		String campusId = getParam("campusId");
		Campus campus = db.find(Campus.class, campusId);
		
		List list = db.list("select x from educate.timetabling.entity.Building x where x.campus.id = '" + escapeQuotes(campusId) + "'");
		if (list.size() == 0) {
			State state = campus.getState();			
			state.getCampuses().remove(campus);
			db.begin();
			db.remove(campus);
			db.commit();
			AuditTrailLogger.Log(userId, "Delete campus " + campus.getName(), request.getRemoteAddr());
		}			
		return listCampuses();
	}

	/**
	 * Same pattern as addCampus, one level down: inputs are suffixed with the campus id and both
	 * sides of the link are set.
	 */
	@Command("addBuilding")
	public String addBuilding() {
		Campus campus = db.find(Campus.class, getParam("campusId"));
		
		Building building = new Building();
		building.setCode(getParam("buildingCode_" + campus.getId()));
		building.setName(getParam("buildingName_" + campus.getId()));
		building.setCampus(campus);
		campus.getBuildings().add(building);
		
		db.begin();
		db.persist(building);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add building " + building.getName(), request.getRemoteAddr());
		
		return listBuildings();
	}
	
	/**
	 * Removes the building only when it has no blocks, taking it out of its campus's collection
	 * inside the same transaction.
	 */
	@Command("deleteBuilding")
	public String deleteBuilding() {
		String buildingId = getParam("buildingId");
		Building building = db.find(Building.class, buildingId);
		
		Campus campus = building.getCampus();
		List list = db.list("select x from educate.timetabling.entity.Block x where x.building.id = '" + escapeQuotes(buildingId) + "'");		
		if (list.size() == 0) {
			db.begin();
			campus.getBuildings().remove(building);
			db.remove(building);
			db.commit();
			AuditTrailLogger.Log(userId, "Delete building " + building.getName(), request.getRemoteAddr());
		}		
		return listBuildings();
	}
	
	/**
	 * Inputs are suffixed with the building id; the refreshed block list reads the same buildingId
	 * parameter.
	 */
	@Command("addBlock")
	public String addBlock() {
		Building building = db.find(Building.class, getParam("buildingId"));
		
		Block block = new Block();
		block.setCode(getParam("blockCode_" + building.getId()));
		block.setName(getParam("blockName_" + building.getId()));
		block.setBuilding(building);
		building.getBlocks().add(block);
		
		db.begin();
		db.persist(block);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add block " + block.getName(), request.getRemoteAddr());
		
		return listBlocks();
	}
	
	/**
	 * Removes the block only when it has no floors; it is taken out of the building's collection
	 * before removal.
	 */
	@Command("deleteBlock")
	public String deleteBlock() {
		String blockId = getParam("blockId");
		Block block = db.find(Block.class, blockId);
		
		List list = db.list("select x from educate.timetabling.entity.Floor x where x.block.id = '" + escapeQuotes(blockId) + "'");		
		if (list.size() == 0) {
			Building building = block.getBuilding();			
			building.getBlocks().remove(block);
			db.begin();
			db.remove(block);
			db.commit();
			AuditTrailLogger.Log(userId, "Delete block " + block.getName(), request.getRemoteAddr());
		}		
		return listBlocks();
	}
	
	/**
	 * Inputs are suffixed with the block id; listFloors then reads the same blockId parameter.
	 */
	@Command("addFloor")
	public String addFloor() {
		Block block = db.find(Block.class, getParam("blockId"));
		
		Floor floor = new Floor();
		floor.setCode(getParam("floorCode_" + block.getId()));
		floor.setName(getParam("floorName_" + block.getId()));
		floor.setBlock(block);
		block.getFloors().add(floor);
		
		db.begin();
		db.persist(floor);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add floor " + floor.getName(), request.getRemoteAddr());
		
		return listFloors();
	}
	
	/**
	 * Removes the floor only when it has no rooms, taking it out of the block's collection first.
	 */
	@Command("deleteFloor")
	public String deleteFloor() {
		String floorId = getParam("floorId");
		Floor floor = db.find(Floor.class, floorId);
		
		List list = db.list("select x from educate.timetabling.entity.Room x where x.floor.id = '" + escapeQuotes(floorId) + "'");		
		if (list.size() == 0) {
			Block block = floor.getBlock();			
			block.getFloors().remove(floor);
			db.begin();
			db.remove(floor);
			db.commit();
			AuditTrailLogger.Log(userId, "Delete floor " + floor.getName(), request.getRemoteAddr());
		}		
		return listFloors();
	}
	
	/**
	 * Creates a room with the next global sequence number and imported set to false, then opens
	 * its properties page marked as new, so saving that page returns to the floor's room list.
	 */
	@Command("addRoom")
	public String addRoom() {
		Floor floor = db.find(Floor.class, getParam("floorId"));
			
		int sequence = nextRoomSequence();
		
		Room room = new Room();
		room.setCode(getParam("roomCode_" + floor.getId()));
		room.setName(getParam("roomName_" + floor.getId()));
		room.setSequence(sequence);
		room.setFloor(floor);
		floor.getRooms().add(room);
		room.setImported(false);
		
		db.begin();
		db.persist(room);
		db.commit();
		
		AuditTrailLogger.Log(userId, "Add room " + room.getName(), request.getRemoteAddr());
		
		return showRoomProperties(room, true);
	}
	
	/**
	 * The sequence is one more than the highest sequence over all rooms, not per floor, e.g. a
	 * highest value of 41 gives 42; it is 1 when there are no rooms or when the query fails.
	 */
	private int nextRoomSequence() {
		int sequence = 1;
		try {			
			Integer maxSequence = (Integer) db.get("select MAX(r.sequence) from educate.timetabling.entity.Room r");
			if (maxSequence != null)
				sequence = maxSequence.intValue() + 1;
		}
		catch (Exception err) {
			err.printStackTrace();
		}
		return sequence;
	}
	
	/**
	 * Rooms have no child check; the room is unlinked from its floor, from every combined room
	 * that lists it and from its learning activity types before it is removed.
	 */
	@Command("deleteRoom")
	public String deleteRoom() {
		String roomId = getParam("roomId");
		Room room = db.find(Room.class, roomId);
		
		// Logged before removal while the room's name can still be read.
		AuditTrailLogger.Log(userId, "Delete room " + room.getName(), request.getRemoteAddr());
		
		Floor floor = room.getFloor();		
		floor.getRooms().remove(room);
		Hashtable params = new Hashtable();
		params.put("roomId", roomId);
		// Uses a named parameter instead of string concatenation, and removes this room from each
		// combined room's member list so no combined room keeps a link to it.
		for (Object combined : db.list("select c from educate.timetabling.entity.Room c join c.combinedRooms r where r.id = :roomId", params)) {
			((Room) combined).getCombinedRooms().remove(room);
		}
		RoomUtil.clearLearningActivityType(db, room);
		db.begin();
		db.remove(room);
		db.commit();				
		// listRooms reads floorId, so the delete request must carry the floor id as well as the
		// room id.
		return listRooms();
	}
	
	/**
	 * The new value is read from a field suffixed with the state id; this returns the generic
	 * update template rather than a list.
	 */
	@Command("updateStateCode")
	public String updateStateCode() {		
		State state = db.find(State.class, getParam("stateId"));		
		state.setCode(getParam("stateCode_" + state.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update state code " + state.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	@Command("updateStateName")
	public String updateStateName() {		
		State state = db.find(State.class, getParam("stateId"));		
		state.setName(getParam("stateName_" + state.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update state name " + state.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	/**
	 * Code and name are updated together from inputs suffixed with the campus id; the following
	 * update commands follow the same pattern for their own levels.
	 */
	@Command("updateCampus")
	public String updateCampus() {		
		Campus campus = db.find(Campus.class, getParam("campusId"));		
		campus.setCode(getParam("campusCode_" + campus.getId()));
		campus.setName(getParam("campusName_" + campus.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update campus " + campus.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}

	@Command("updateBuilding")
	public String updateBuilding() {		
		Building building = db.find(Building.class, getParam("buildingId"));		
		building.setCode(getParam("buildingCode_" + building.getId()));
		building.setName(getParam("buildingName_" + building.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update building " + building.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	@Command("updateBlock")
	public String updateBlock() {		
		Block block = db.find(Block.class, getParam("blockId"));		
		block.setCode(getParam("blockCode_" + block.getId()));
		block.setName(getParam("blockName_" + block.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update block " + block.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	@Command("updateFloor")
	public String updateFloor() {		
		Floor floor = db.find(Floor.class, getParam("floorId"));		
		floor.setCode(getParam("floorCode_" + floor.getId()));
		floor.setName(getParam("floorName_" + floor.getId()));
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update floor " + floor.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	/**
	 * A sequence of 0 is treated as unassigned, so a room that never got one receives the next
	 * global number here.
	 */
	@Command("updateRoom")
	public String updateRoom() {		
		Room room = db.find(Room.class, getParam("roomId"));		
		room.setCode(getParam("roomCode_" + room.getId()));
		room.setName(getParam("roomName_" + room.getId()));
		
		if (room.getSequence() == 0) {
			room.setSequence(nextRoomSequence());
		}		
		
		db.begin();
		db.commit();
		
		AuditTrailLogger.Log(userId, "Update room " + room.getName(), request.getRemoteAddr());
		
		return path + "/update.vm";
	}
	
	@Command("roomProperties")
	public String roomProperties() {
		Room room = db.find(Room.class, getParam("roomId"));		
		return showRoomProperties(room, false);
	}
	
	/**
	 * Fills the context for the room properties form: the divisions of the room's campus, the
	 * department choices, categories, activity types and the room's current category chain.
	 */
	private String showRoomProperties(Room room, boolean isNew) {
		context.put("isNew", isNew);
		context.put("room", room);
		System.out.println("room is " + room.getName());
		// Walks floor, block, building and campus, so each of those links must be set for the
		// room.
		Campus campus = room.getFloor().getBlock().getBuilding().getCampus();
		// False here, while selectSubCategories and selectSubCategoryTypes set it to true.
		context.put("chainCall", false);
		
		List divisions = db.list("select d from educate.timetabling.entity.Division d where d.campus.id = '" + campus.getId() + "' order by d.name");
		context.put("divisions", divisions);		
		// With a department, the form gets its division and that division's departments; without
		// one, the three keys are removed so the template sees them as unset.
		if (room.getDepartment() != null) {
			context.put("department", room.getDepartment());
			context.put("division", room.getDepartment().getDivision());
			List departments = db.list("select d from educate.timetabling.entity.Department d where d.division.id = '" + room.getDepartment().getDivision().getId() + "' order by d.name");
			context.put("departments", departments);
		}
		else {
			context.remove("department");
			context.remove("division");
			context.remove("departments");
		}
		
		List categories = db.list("select c from educate.timetabling.entity.Category c order by c.name");
		context.put("categories", categories);
		
		List activityTypes = db.list("select a from LearningActivityType a order by a.name");
		context.put("activityTypes", activityTypes);		
				
		// Cleared first so that only the levels filled in below are present when the template
		// renders.
		context.remove("subCategoryTypeDetail");
		context.remove("subCategoryType");
		context.remove("subCategory");
		context.remove("category");
		context.remove("subCategories");
		context.remove("subCategoryTypes");
		
		// Walks detail, type, subcategory and category, filling each level and the sibling list of
		// the level below, and stops at the first missing link.
		if (room.getSubCategoryTypeDetail() != null) {
			context.put("subCategoryTypeDetail", room.getSubCategoryTypeDetail());
			if (room.getSubCategoryTypeDetail() != null) {
				context.put("subCategoryType", room.getSubCategoryTypeDetail().getSubCategoryType());
				if (room.getSubCategoryTypeDetail().getSubCategoryType() != null) {
					context.put("subCategory", room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory());
					List subCategoryTypeDetails = db.list("select s from SubCategoryTypeDetail s where s.subCategoryType.id = '" + room.getSubCategoryTypeDetail().getSubCategoryType().getId() + "'");
					context.put("subCategoryTypeDetails", subCategoryTypeDetails);
				
					if (room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory() != null) {
						context.put("category", room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory().getCategory());
						List subCategoryTypes = db.list("select s from SubCategoryType s where s.subCategory.id = '" + room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory().getId() + "'");
						context.put("subCategoryTypes", subCategoryTypes);
					
						if (room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory().getCategory() != null) {
							List subCategories = db.list("select s from SubCategory s where s.category.id = '" + room.getSubCategoryTypeDetail().getSubCategoryType().getSubCategory().getCategory().getId() + "'");
							context.put("subCategories", subCategories);
						}
					}
				}
			}
		}			
		return path + "/roomProperties.vm";
	}
	
	/**
	 * Lists the departments of the selected division for the given room.
	 */
	@Command("selectDepartments")
	public String selectDepartments() {
		Room room = db.find(Room.class, getParam("roomId"));
		context.put("room", room);
		String divisionId = getParam("divisionId");
		List departments = db.list("select d from educate.timetabling.entity.Department d where d.division.id = '" + escapeQuotes(divisionId) + "' order by d.name");
		context.put("departments", departments);		
		return path + "/selectDepartments.vm";
	}
	
	/**
	 * Lists the subcategories of the selected category for the given room.
	 */
	@Command("selectSubCategories")
	public String selectSubCategories() {
		context.put("chainCall", true);
		Room room = db.find(Room.class, getParam("roomId"));
		context.put("room", room);
		String categoryId = getParam("categoryId");
		List subCategories = db.list("select s from educate.timetabling.entity.SubCategory s where s.category.id = '" + escapeQuotes(categoryId) + "' order by s.name");
		context.put("subCategories", subCategories);		
		return path + "/selectSubCategories.vm";
	}
	
	/**
	 * Lists the subcategory types of the selected subcategory for the given room.
	 */
	@Command("selectSubCategoryTypes")
	public String selectSubCategoryTypes() {
		context.put("chainCall", true);
		Room room = db.find(Room.class, getParam("roomId"));
		context.put("room", room);
		String subCategoryId = getParam("subCategoryId");
		List subCategoryTypes = db.list("select s from educate.timetabling.entity.SubCategoryType s where s.subCategory.id = '" + escapeQuotes(subCategoryId) + "' order by s.name");
		context.put("subCategoryTypes", subCategoryTypes);		
		return path + "/selectSubCategoryTypes.vm";
	}
	
	/**
	 * Lists the details of the selected subcategory type for the given room.
	 */
	@Command("selectSubCategoryTypeDetails")
	public String selectSubCategoryTypeDetails() {
		Room room = db.find(Room.class, getParam("roomId"));
		context.put("room", room);
		String subCategoryTypeId = getParam("subCategoryTypeId");
		List subCategoryTypeDetails = db.list("select s from educate.timetabling.entity.SubCategoryTypeDetail s where s.subCategoryType.id = '" + escapeQuotes(subCategoryTypeId) + "' order by s.name");
		context.put("subCategoryTypeDetails", subCategoryTypeDetails);		
		return path + "/selectSubCategoryTypeDetails.vm";
	}
	
	/**
	 * Saves the properties form: department, category detail, capacities, availability,
	 * not-available period and activity types, then syncs the learning activity type links through
	 * RoomUtil.
	 */
	@Command("updateRoomProperties")
	public String updateRoomProperties() {
		String isNew = getParam("isNew");
		
		String roomId = getParam("roomId");
		Room room = db.find(Room.class, roomId);
		System.out.println("updateRoomProperties : " + room.getId());
		String description = getParam("description");
		
		String departmentId = getParam("departmentId");
		Department department = db.find(Department.class, departmentId);
		
		String subCategoryTypeDetailId = getParam("subCategoryTypeDetailId");
		SubCategoryTypeDetail subCategoryTypeDetail = db.find(SubCategoryTypeDetail.class, subCategoryTypeDetailId);
		
		// Each number falls back to 0 when its parameter is missing or not numeric; availability
		// counts as available only when it parses to exactly 1.
		int capacity = 0;
		int examCapacity = 0;
		int epuCapacity = 0;
		int availability = 0;
		try {
			capacity = Integer.parseInt(getParam("capacity"));
		} catch (Exception err) {}
		try {
			examCapacity = Integer.parseInt(getParam("examCapacity"));
		} catch (Exception err) {}
		try {
			epuCapacity = Integer.parseInt(getParam("epuCapacity"));
		} catch (Exception err) {}
		try {
			availability = Integer.parseInt(getParam("availability"));
		} catch (Exception err) {}	
		
		System.out.println("update activity types");
		String[] activityTypeIds = request.getParameterValues("activityTypeIds");
		// Activity types are only replaced when the form posts at least one id; when none are
		// posted, the room keeps its current types.
		if (activityTypeIds != null) {
			// clear the room's current activity types
			List list = new ArrayList();
			if (room.getActivityTypes().size() > 0) {
				// The current types are copied first so the room's own collection is not changed
				// while it is being iterated.
				list.addAll(room.getActivityTypes());				
				if (list.size() > 0) {
					db.begin();
					for (Iterator it = list.iterator(); it.hasNext();) {
						LearningActivityType activityType = (LearningActivityType) it.next();
						room.getActivityTypes().remove(activityType);
					}
					db.commit();
				}				
			}
			
			// add the selected activity types
			for (String activityTypeId : activityTypeIds) {
				LearningActivityType activityType = db.find(LearningActivityType.class, activityTypeId);
				room.getActivityTypes().add(activityType);
			}			
		}			
		
		System.out.println("setting room properties : " + room);
		room.setDescription(description);
		room.setDepartment(department);		
		room.setSubCategoryTypeDetail(subCategoryTypeDetail);
		room.setCapacity(capacity);
		room.setExamCapacity(examCapacity);
		room.setEpuCapacity(epuCapacity);
		room.setAvailability(availability == 1);
		System.out.println("room availability..");
		
		// Any availability other than 1, including an unparsable value, marks the room unavailable
		// and reads the not-available remarks and period.
		if (availability != 1) {
			// maybe some dates are specified
			String notAvailableRemarks = getParam("notAvailableRemarks");
			String dateNotAvailableFrom = getParam("dateNotAvailableFrom");
			String dateNotAvailableTo = getParam("dateNotAvailableTo");
			String timeNotAvailableFrom = getParam("timeNotAvailableFrom");
			String timeNotAvailableTo = getParam("timeNotAvailableTo");
			
			room.setNotAvailableRemarks(notAvailableRemarks);
			
			// All four values share one try block, so if any date or time fails to parse none of
			// the four is set, but the remarks are already stored.
			try {				
				Date d1 = new SimpleDateFormat("dd-MM-yyyy").parse(dateNotAvailableFrom);
				Date d2 = new SimpleDateFormat("dd-MM-yyyy").parse(dateNotAvailableTo);
				// Date and time are joined with a space to match the combined pattern, e.g. a
				// dd-MM-yyyy date plus a time such as 2:30 PM.
				Date dTF = new SimpleDateFormat("dd-MM-yyyy h:mm a").parse(dateNotAvailableFrom + " " + timeNotAvailableFrom);
				Date dTT = new SimpleDateFormat("dd-MM-yyyy h:mm a").parse(dateNotAvailableTo + " " + timeNotAvailableTo);
				
				room.setDateNotAvailableFrom(d1);
				room.setDateNotAvailableTo(d2);
				room.setDateTimeNotAvailableFrom(dTF);
				room.setDateTimeNotAvailableTo(dTT);				
			}
			catch (Exception err) {
				System.out.println("Room Availability Dates NOT DEFINED!");
			}
		}
		
		db.begin();
		db.commit();
		
		context.put("room", room);
		
		AuditTrailLogger.Log(userId, "Update room properties " + room.getName(), request.getRemoteAddr());
		
		System.out.println("update timetable classroom types...");
		
		// After the commit, the room's learning activity type links are rebuilt from its current
		// activity types, but only when the form posted activity types.
		if (activityTypeIds != null) {
			// clear the room's learning activity types, then add each of its current types again
			RoomUtil.clearLearningActivityType(db, room);
			for (Iterator it=room.getActivityTypes().iterator(); it.hasNext();) {
				LearningActivityType activityType = (LearningActivityType) it.next();
				RoomUtil.addLearningActivityType(db, activityType, room);
			}	
		}		
		
		// isNew is the string posted back by the form; "true" comes from addRoom, whose follow-up
		// shows the floor's room list.
		if ("true".equals(isNew))
			return listRoomsOfFloor(room.getFloor());
		else	
			return path + "/updateRoomProperties.vm";
	}

	/**
	 * Offers only the floor's rooms that are neither combined rooms nor members of one, e.g. with
	 * rooms A, B, C and a combined X made of A and B, only C is listed.
	 */
	@Command("createCombinedRoom")
	public String createCombinedRoom() {	
		Floor floor = db.find(Floor.class, getParam("floorId"));
		context.put("floor", floor);		
		List combined = new ArrayList();		
		for (Iterator i = floor.getRooms().iterator(); i.hasNext();) {
			Room room = (Room) i.next();
			if (room.getCombined()) {
				combined.add(room);
				for (Iterator j = room.getCombinedRooms().iterator(); j.hasNext();) {
					Room combinedRoom = (Room) j.next();	
					combined.add(combinedRoom);
				}
			}
		}		
		List list = new ArrayList();
		for (Iterator i = floor.getRooms().iterator(); i.hasNext();) {
			Room room = (Room) i.next();
			if (!combined.contains(room)) {
				list.add(room);
			}
		}		
		context.put("rooms", list);
		return path + "/createCombinedRoom.vm";
	}
	
	/**
	 * Does nothing when no rooms are ticked; otherwise it creates one combined room on the floor
	 * whose capacities are the sums of the selected rooms, e.g. 30 and 45 give 75.
	 */
	@Command("addCombinedRoom")
	public String addCombinedRoom() {
		Floor floor = db.find(Floor.class, getParam("floorId"));
		String[] roomIds = request.getParameterValues("roomIds");
		if (roomIds != null) {
			int sequence = nextRoomSequence();			
			// create combined room
			Room newRoom = new Room();
			newRoom.setCode(getParam("combinedRoomCode"));
			newRoom.setName(getParam("combinedRoomName"));
			newRoom.setSequence(sequence);
			newRoom.setFloor(floor);
			floor.getRooms().add(newRoom);
			
			// Both dates are optional and are set separately; a missing or unparsable date leaves
			// that field unset.
			String dateFrom = getParam("dateFrom");
			String dateTo = getParam("dateTo");
			try {
				newRoom.setCombinedRoomsDateFrom(new SimpleDateFormat("dd-MM-yyyy").parse(dateFrom));
			}
			catch (Exception err) {}
			try {
				newRoom.setCombinedRoomsDateTo(new SimpleDateFormat("dd-MM-yyyy").parse(dateTo));
			}
			catch (Exception err) {}
			
			List combined = new ArrayList();
			int capacity = 0;
			int examCapacity = 0;
			Department department = null;
			// department ends up as the first non-null department among the selected rooms, taken
			// in the order their ids were posted.
			for (String roomId : roomIds) {
				Room room = db.find(Room.class, roomId);
				combined.add(room);
				capacity += room.getCapacity();
				examCapacity += room.getExamCapacity();
				if (department == null)
					department = room.getDepartment(); // use the first room's department
			}		
			newRoom.setCombined(true);
			newRoom.setCombinedRooms(combined);
			newRoom.setCapacity(capacity);
			newRoom.setExamCapacity(examCapacity);
			newRoom.setDepartment(department);
			
			db.begin();
			db.persist(newRoom);
			db.commit();
			
			AuditTrailLogger.Log(userId, "Create combined room " + newRoom.getName(), request.getRemoteAddr());			
		}		
		return listRooms();
	}
	
	/**
	 * Loads the combined room and its floor for the edit form.
	 */
	@Command("editCombinedRoom")
	public String editCombinedRoom() {
		String roomId = getParam("roomId");
		Room room = db.find(Room.class, roomId);
		context.put("room", room);		
		Floor floor = room.getFloor();
		context.put("floor", floor);
		return path + "/editCombinedRoom.vm";
	}
	
	/**
	 * Does nothing when no rooms are ticked; otherwise it replaces the member list and recomputes
	 * both capacities as sums, leaving the department as it was.
	 */
	@Command("updateCombinedRoom")
	public String updateCombinedRoom() {		
		String[] roomIds = request.getParameterValues("roomIds");
		if (roomIds != null) {
			String roomId = getParam("roomId");
			Room room = db.find(Room.class, roomId);	
			
			// remove old combined rooms
			List oldList = new ArrayList();
			// The old members are copied first so the room's collection is not changed while it is
			// being iterated.
			oldList.addAll(room.getCombinedRooms());
			
			db.begin();
			for (Iterator it = oldList.iterator(); it.hasNext();) {
				Room oldRoom = (Room) it.next();
				room.getCombinedRooms().remove(oldRoom);
			}
			db.commit();
			
			List combined = new ArrayList();
			int capacity = 0;
			int examCapacity = 0;
			for (String id : roomIds) {
				Room r = db.find(Room.class, id);
				combined.add(r);
				capacity += r.getCapacity();
				examCapacity += r.getExamCapacity();				
			}
			room.setCombined(true);
			room.setCombinedRooms(combined);
			room.setCapacity(capacity);
			room.setExamCapacity(examCapacity);
			
			String dateFrom = getParam("dateFrom");
			String dateTo = getParam("dateTo");
			
			// A missing or unparsable date keeps the value already stored.
			try {
				room.setCombinedRoomsDateFrom(new SimpleDateFormat("dd-MM-yyyy").parse(dateFrom));
			}
			catch (Exception err) {}
			try {
				room.setCombinedRoomsDateTo(new SimpleDateFormat("dd-MM-yyyy").parse(dateTo));
			}
			catch (Exception err) {}
			
			db.begin();
			db.commit();	
			
			AuditTrailLogger.Log(userId, "Update combined room " + room.getName(), request.getRemoteAddr());
		}				
		return path + "/update.vm";
	}
	
	/**
	 * Same paging and name search as listRoomsOfFloor, but across every floor of a building,
	 * ordered by block code and then floor code.
	 */
	@Command("browseRooms")
	public String browseRooms() {
		String buildingId = getParam("buildingId");	
		Building building = db.find(Building.class, buildingId);
		context.put("building", building);
		
		int rowSize = 5;
		try {
			rowSize = Integer.parseInt(getParam("rowSize"));
		}
		catch (Exception err) { }
		int pageNum = 1;
		try {
			pageNum = Integer.parseInt(getParam("pageNum"));
		}
		catch (Exception err) { }
		
		int rowStart = 0;
		if (pageNum > 1) {
			rowStart = (pageNum - 1) * rowSize;		
		}
		
		context.put("rowStart", rowStart);
		context.put("pageNum", pageNum);
		String searchRoom = getParam("searchRoom");
		context.put("searchRoom", searchRoom);
		
		String countQuery = "select count(r) from educate.timetabling.entity.Room r where r.floor.block.building.id = '" + escapeQuotes(buildingId) + "'";
		if (!"".equals(searchRoom)) {
			countQuery += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		Long longCount = (Long) db.get(countQuery);
		int count = 0;		
		if (longCount != null)
			count = longCount.intValue();
		int numOfPages = count / rowSize;
		int d = count % rowSize;
		if (d > 0)
			numOfPages++;
		context.put("numOfPages", numOfPages);
	
		String sql = "select r from educate.timetabling.entity.Room r where r.floor.block.building.id = '" + escapeQuotes(buildingId) + "' ";
		if (!"".equals(searchRoom)) {
			sql += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		String query = sql + " order by r.floor.block.code, r.floor.code";		
		List list = db.list(query, rowStart, rowSize);
		
		context.put("rooms", list);
		// browseBy tells the shared browse template whether a building or a campus was chosen.
		context.put("browseBy", "building");
		
		return path + "/browseRooms.vm";
	}
	
	/**
	 * Same as browseRooms but across a whole campus, ordered by building code, block code and then
	 * floor code.
	 */
	@Command("browseRoomsInCampus")
	public String browseRoomsInCampus() {
		String campusId = getParam("campusId");	
		Campus campus = db.find(Campus.class, campusId);
		context.put("campus", campus);
		
		int rowSize = 5;
		try {
			rowSize = Integer.parseInt(getParam("rowSize"));
		}
		catch (Exception err) { }
		int pageNum = 1;
		try {
			pageNum = Integer.parseInt(getParam("pageNum"));
		}
		catch (Exception err) { }
		
		int rowStart = 0;
		if (pageNum > 1) {
			rowStart = (pageNum - 1) * rowSize;		
		}
		
		context.put("rowStart", rowStart);
		context.put("pageNum", pageNum);
		String searchRoom = getParam("searchRoom");
		context.put("searchRoom", searchRoom);
		
		String countQuery = "select count(r) from educate.timetabling.entity.Room r where r.floor.block.building.campus.id = '" + escapeQuotes(campusId) + "'";
		if (!"".equals(searchRoom)) {
			countQuery += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		Long longCount = (Long) db.get(countQuery);
		int count = 0;		
		if (longCount != null)
			count = longCount.intValue();
		int numOfPages = count / rowSize;
		int d = count % rowSize;
		if (d > 0)
			numOfPages++;
		context.put("numOfPages", numOfPages);
	
		String sql = "select r from educate.timetabling.entity.Room r where r.floor.block.building.campus.id = '" + escapeQuotes(campusId) + "' ";
		if (!"".equals(searchRoom)) {
			sql += " and LOWER(r.name) LIKE '%" + escapeQuotes(searchRoom.toLowerCase()) + "%'";
		}
		String query = sql + " order by r.floor.block.building.code, r.floor.block.code, r.floor.code";		
		List list = db.list(query, rowStart, rowSize);
		
		context.put("rooms", list);
		context.put("browseBy", "campus");
		
		return path + "/browseRooms.vm";
	}	
	
	/**
	 * Flips the room's imported flag; addRoom always starts it at false.
	 */
	@Command("toggleImported")
	public String toggleImported() {
		String roomId = getParam("roomId");
		Room room = db.find(Room.class, roomId);
		db.begin();
		if (room.getImported()) {
			room.setImported(false);	
		}
		else {
			room.setImported(true);	
		}
		db.commit();
		return path + "/update.vm";
	}

	
}
