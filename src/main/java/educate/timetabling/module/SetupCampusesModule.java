/*
 * Serves the setup screens for the location tree of state, campus, building, block, floor and
 * room, plus one room's properties. Each command reads request parameters and changes entities
 * through the shared DbPersistence inside a begin/commit pair. Adds and deletes then redisplay the
 * state list through listStates, while in-place edits return update.vm. Adds link a child both
 * ways: they set its parent and append it to the parent's collection. Deletes first query for
 * children and do nothing when any exist. Room properties use cascading lookups that fetch
 * departments, subcategories and subcategory types one parent at a time.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Category;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.Division;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.SubCategory;
import educate.timetabling.entity.SubCategoryType;

import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupCampusesModule extends LebahModule {

	/**
	 * One persistence helper per module instance; every query, find and transaction in this class
	 * goes through it.
	 */
	private DbPersistence db = new DbPersistence();
	/**
	 * Base folder of the view templates; each view name returned in this class is this prefix plus
	 * a file name.
	 */
	private String path = "apps/timetabling2/setupTimetableParams";

	@Override
	public String start() {
		// The state list is put into the context for start.vm; the view name listStates returns is
		// dropped here.
		listStates();

		return path + "/start.vm";
	}

	private String listStates() {
		// States come back sorted by name, and every add and delete command below redisplays this
		// list.
		List<State> states = db.list("select s from educate.timetabling.entity.State s order by s.name");
		context.put("states", states);

		return path + "/lister.vm";
	}

	// doubles single quotes so a request value stays inside its query literal
	private static String escapeQuotes(String value) {
		// Example: O'Brien becomes O''Brien; a null value stays null, which string concatenation
		// then writes into the query as the four letters null.
		return value == null ? null : value.replace("'", "''");
	}

	@Command("listCampuses")
	public String listCampuses() {
		State state = db.find(State.class, getParam("stateId"));
		context.put("state", state);

		return path + "/listCampuses.vm";
	}

	@Command("addState")
	public String addState() {
		// Code and name are stored exactly as submitted.
		State state = new State();
		state.setCode(getParam("stateCode"));
		state.setName(getParam("stateName"));
		db.begin();
		db.persist(state);
		db.commit();

		return listStates();
	}

	@Command("deleteState")
	public String deleteState() {
		String id = getParam("stateId");

		// check referential integrity
		String statement = "select c from educate.timetabling.entity.Campus c where c.state.id = '" + escapeQuotes(id) + "'";
		List<Campus> campuses = db.list(statement);
		if (campuses.size() == 0) {
			State state = db.find(State.class, id);
			db.begin();
			db.remove(state);
			db.commit();
		}

		return listStates();
	}

	@Command("addCampus")
	public String addCampus() {
		State state = db.find(State.class, getParam("stateId"));
		Campus campus = new Campus();
		// Form fields carry the parent's id as a suffix so one page can hold an add form per
		// state: for state id 7 the fields are campusCode_7 and campusName_7. An unknown stateId
		// leaves state null and fails here.
		campus.setCode(getParam("campusCode_" + state.getId()));
		campus.setName(getParam("campusName_" + state.getId()));
		campus.setState(state);
		// Appending to the state's collection keeps the in-memory side of the link in step with
		// the campus's state field.
		state.getCampuses().add(campus);

		db.begin();
		db.persist(campus);
		db.commit();

		return listStates();
	}

	@Command("deleteCampus")
	public String deleteCampus() {
		String id = getParam("campusId");

		// check referential integrity
		String statement = "select x from educate.timetabling.entity.Building x where x.campus.id = '" + escapeQuotes(id) + "'";
		List<Building> buildings = db.list(statement);
		if (buildings.size() == 0) {
			Campus campus = db.find(Campus.class, id);
			// Dropping the campus from its state's collection first keeps the loaded state from
			// still listing the removed campus.
			campus.getState().getCampuses().remove(campus);
			db.begin();
			db.remove(campus);
			db.commit();
		}

		return listStates();
	}

	@Command("addBuilding")
	public String addBuilding() {
		Campus campus = db.find(Campus.class, getParam("campusId"));
		Building building = new Building();
		// Same id-suffix pattern: buildingCode_ plus the campus id, and so on for blocks, floors
		// and rooms below.
		building.setCode(getParam("buildingCode_" + campus.getId()));
		building.setName(getParam("buildingName_" + campus.getId()));
		building.setCampus(campus);
		campus.getBuildings().add(building);

		db.begin();
		db.persist(building);
		db.commit();

		return listStates();
	}

	@Command("deleteBuilding")
	public String deleteBuilding() {
		String id = getParam("buildingId");

		// check referential integrity
		String statement = "select x from educate.timetabling.entity.Block x where x.building.id = '" + escapeQuotes(id) + "'";
		List<Block> blocks = db.list(statement);
		if (blocks.size() == 0) {
			Building building = db.find(Building.class, id);
			building.getCampus().getBuildings().remove(building);
			db.begin();
			db.remove(building);
			db.commit();
		}

		return listStates();
	}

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

		return listStates();
	}

	@Command("deleteBlock")
	public String deleteBlock() {
		String id = getParam("blockId");

		// check referential integrity
		String statement = "select x from educate.timetabling.entity.Floor x where x.block.id = '" + escapeQuotes(id) + "'";
		List<Floor> floors = db.list(statement);
		if (floors.size() == 0) {
			Block block = db.find(Block.class, id);
			block.getBuilding().getBlocks().remove(block);
			db.begin();
			db.remove(block);
			db.commit();
		}

		return listStates();
	}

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

		return listStates();
	}

	@Command("deleteFloor")
	public String deleteFloor() {
		String id = getParam("floorId");

		// check referential integrity
		String statement = "select x from educate.timetabling.entity.Room x where x.floor.id = '" + escapeQuotes(id) + "'";
		List<Room> rooms = db.list(statement);
		if (rooms.size() == 0) {
			Floor floor = db.find(Floor.class, id);
			floor.getBlock().getFloors().remove(floor);
			db.begin();
			db.remove(floor);
			db.commit();
		}

		return listStates();
	}

	@Command("addRoom")
	public String addRoom() {
		Floor floor = db.find(Floor.class, getParam("floorId"));
		Room room = new Room();
		room.setCode(getParam("roomCode_" + floor.getId()));
		room.setName(getParam("roomName_" + floor.getId()));
		room.setFloor(floor);
		floor.getRooms().add(room);

		db.begin();
		db.persist(room);
		db.commit();

		return listStates();
	}

	@Command("deleteRoom")
	public String deleteRoom() {
		String id = getParam("roomId");

		// Rooms have no child check; an unknown roomId fails on room.getFloor().
		Room room = db.find(Room.class, id);
		room.getFloor().getRooms().remove(room);
		RoomUtil.clearLearningActivityType(db, room);
		db.begin();
		db.remove(room);
		db.commit();

		return listStates();
	}

	@Command("updateStateCode")
	public String updateStateCode() {
		State state = db.find(State.class, getParam("stateId"));
		// The field name is suffixed with the state's id, e.g. stateCode_7; only the code changes
		// and the name is left alone.
		state.setCode(getParam("stateCode_" + state.getId()));
		// No persist call follows the setter: the entity returned by db.find is changed in place
		// and this begin/commit pair is the only write step, as in every update command below.
		db.begin();
		db.commit();

		// Edits answer with update.vm rather than the full list, unlike adds and deletes.
		return path + "/update.vm";
	}

	@Command("updateStateName")
	public String updateStateName() {
		State state = db.find(State.class, getParam("stateId"));
		state.setName(getParam("stateName_" + state.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("updateCampus")
	public String updateCampus() {
		Campus campus = db.find(Campus.class, getParam("campusId"));
		campus.setCode(getParam("campusCode_" + campus.getId()));
		campus.setName(getParam("campusName_" + campus.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("updateBuilding")
	public String updateBuilding() {
		Building building = db.find(Building.class, getParam("buildingId"));
		building.setCode(getParam("buildingCode_" + building.getId()));
		building.setName(getParam("buildingName_" + building.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("updateBlock")
	public String updateBlock() {
		Block block = db.find(Block.class, getParam("blockId"));
		block.setCode(getParam("blockCode_" + block.getId()));
		block.setName(getParam("blockName_" + block.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("updateFloor")
	public String updateFloor() {
		Floor floor = db.find(Floor.class, getParam("floorId"));
		floor.setCode(getParam("floorCode_" + floor.getId()));
		floor.setName(getParam("floorName_" + floor.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("updateRoom")
	public String updateRoom() {
		Room room = db.find(Room.class, getParam("roomId"));
		room.setCode(getParam("roomCode_" + room.getId()));
		room.setName(getParam("roomName_" + room.getId()));
		db.begin();
		db.commit();

		return path + "/update.vm";
	}

	@Command("roomProperties")
	public String roomProperties() {
		Room room = db.find(Room.class, getParam("roomId"));
		context.put("room", room);

		// All divisions are listed for the selector, whether or not the room has a department.
		String h = "select d from educate.timetabling.entity.Division d order by d.name";
		List<Division> divisions = db.list(h);
		context.put("divisions", divisions);

		// A room with a department preselects it and its division and loads that division's
		// departments; a room without one removes these three keys so no value from an earlier put
		// reaches the view.
		if (room.getDepartment() != null) {
			context.put("department", room.getDepartment());
			context.put("division", room.getDepartment().getDivision());

			h = "select d from educate.timetabling.entity.Department d where d.division.id = '" + room.getDepartment().getDivision().getId() + "' order by d.name";
			List<Department> departments = db.list(h);
			context.put("departments", departments);
		} else {
			context.remove("department");
			context.remove("division");
			context.remove("departments");
		}

		h = "select c from educate.timetabling.entity.Category c order by c.name";
		List<Category> categories = db.list(h);
		context.put("categories", categories);

		h = "select a from LearningActivityType a order by a.name";
		List<LearningActivityType> activityTypes = db.list(h);
		context.put("activityTypes", activityTypes);

		return path + "/roomProperties.vm";
	}

	@Command("selectDepartments")
	public String selectDepartments() {
		// Returns a fragment with only the departments of the chosen division, sorted by name.
		String divisionId = getParam("divisionId");

		String h = "select d from educate.timetabling.entity.Department d where d.division.id = '"
				+ escapeQuotes(divisionId) + "' order by d.name";
		List<Department> departments = db.list(h);
		context.put("departments", departments);

		return path + "/selectDepartments.vm";
	}

	@Command("selectSubCategories")
	public String selectSubCategories() {
		// Next step of the category selectors: only the subcategories of one category, by name.
		String categoryId = getParam("categoryId");

		String h = "select s from educate.timetabling.entity.SubCategory s where s.category.id = '"
				+ escapeQuotes(categoryId) + "' order by s.name";
		List<SubCategory> subcategories = db.list(h);
		context.put("subCategories", subcategories);

		return path + "/selectSubCategories.vm";
	}

	@Command("selectSubCategoryTypes")
	public String selectSubCategoryTypes() {
		// Last step: only the types of one subcategory, by name.
		String subCategoryId = getParam("subCategoryId");

		String h = "select s from educate.timetabling.entity.SubCategoryType s where s.subCategory.id = '"
				+ escapeQuotes(subCategoryId) + "' order by s.name";
		List<SubCategoryType> subcategoryTypes = db.list(h);
		context.put("subCategoryTypes", subcategoryTypes);

		return path + "/selectSubCategoryTypes.vm";
	}

	@Command("updateRoomProperties")
	public String updateRoomProperties() {
		String roomId = getParam("roomId");
		Room room = db.find(Room.class, roomId);

		String description = getParam("description");
		String divisionId = getParam("divisionId");
		Division division = db.find(Division.class, divisionId);
		String departmentId = getParam("departmentId");
		Department department = db.find(Department.class, departmentId);
		String categoryId = getParam("categoryId");
		Category category = db.find(Category.class, categoryId);
		String subCategoryId = getParam("subCategoryId");
		SubCategory subCategory = db.find(SubCategory.class, subCategoryId);
		String subCategoryTypeId = getParam("subCategoryTypeId");
		SubCategoryType subCategoryType = db.find(SubCategoryType.class, subCategoryTypeId);
		// Availability counts only as the integer 1: "1" gives true, while "0", "2", a missing
		// value or text such as "yes" (which throws and is caught) all end as false.
		int availability = 0;
		try {
			availability = Integer.parseInt(getParam("availability"));
		} catch (Exception ex) {}

		// A missing activityTypeIds parameter leaves the room's activity types untouched; when
		// present, the submitted ids replace the whole set.
		String[] activityTypeIds = request.getParameterValues("activityTypeIds");
		if (activityTypeIds != null) {
			List<LearningActivityType> existings = new ArrayList<LearningActivityType>();
			// The current types are copied first so the loop can remove them from the room's own
			// collection without changing the list it walks.
			existings.addAll(room.getActivityTypes());
			if (existings.size() > 0) {
				// Removals are committed on their own before the new types are added; the
				// additions are written by the final commit.
				db.begin();
				for (LearningActivityType type : existings) {
					room.getActivityTypes().remove(type);
				}
				db.commit();
			}

			for (String activityTypeId : activityTypeIds) {
				LearningActivityType activityType = db.find(LearningActivityType.class, activityTypeId);
				// Each submitted id is looked up one at a time and appended in request order.
				room.getActivityTypes().add(activityType);
			}
		}

		// Description, department and availability are set after the type changes and written by
		// the commit below.
		room.setDescription(description);
		room.setDepartment(department);
		room.setAvailability(availability == 1);
		db.begin();
		db.commit();

		return listStates();
	}
}
