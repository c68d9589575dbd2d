/*
 * Maintains ClassroomType records and keeps each one paired with a ClassroomSection flagged
 * autoCreate. preProcess fills the context with the path, the ordered types and both activity type
 * lists before any command runs. Adding a type also creates its mirror section. Code and name
 * edits are copied to that section. Delete removes a type and all its sections only when no
 * timetable Classroom or ClassroomTemplate uses them. Other commands edit single fields, reorder
 * types, or replace a type's rooms with the checked room ids, each write going through
 * begin/commit on the shared dbPersistence.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.AcademicActivityType;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;

import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomTypeModule extends LebahModule {
	private String basePath = "apps/timetabling/classroomType/";
	private DbPersistence dbPersistence = new DbPersistence();
	
	public void preProcess() {
		// Runs before every command, so each view gets the path, the ordered type list and the
		// learning and academic activity types.
		context.put("path", basePath);
		List classroomTypes = 
			dbPersistence.list("select r from ClassroomType r order by r.sequence");
		context.put("classroomTypes", classroomTypes);
		List learningActivityTypes = 
			dbPersistence.list("select a from LearningActivityType a order by a.name");
		context.put("learningActivityTypes", learningActivityTypes);
		context.put("academicActivityTypes", dbPersistence.list("select a from AcademicActivityType a order by a.name"));
		
		System.out.println(command);
	}
	
	/**
	 * Returns only the template; its data comes from what preProcess put in the context.
	 */
	public String start() {
		return basePath + "start.vm";
	}
	
	@Command("addClassroomType")
	public String addClassroomType() {
		// The new type goes last as MAX(sequence) plus one, e.g. types at 1 to 3 give 4; with an
		// empty table it stays 1.
		int sequence = 1;
		Integer i = (Integer) dbPersistence.get("select MAX(r.sequence) from ClassroomType r");	
		if ( i != null ) {
			sequence = i.intValue();
			sequence++;
		}
		
		String code = getParam("classroomType_code");
		String name = getParam("classroomType_name");
		String slotCount = getParam("classroomType_slotCount");
		// Defaults to 1 when the slot count is missing or not a number, since the parse exception
		// is swallowed: "3" gives 3, "" or "x" gives 1.
		int s = 1;
		try {
			s = Integer.parseInt(slotCount);
		} catch(Exception e) {}
		
		String examType = getParam("classroomType_examType");
		// Only the exact value "1" marks an exam type; null, "0" or any other value gives false.
		boolean exam = "1".equals(examType);
		
		dbPersistence.begin();
		
		ClassroomType classroomType = new ClassroomType();
		classroomType.setCode(code);
		classroomType.setName(name);
		classroomType.setSequence(sequence);
		classroomType.setSlotCount(s);
		classroomType.setExamType(exam);
		
		dbPersistence.persist(classroomType);
		
		// The type is committed in its own transaction before the section is created, so a failure
		// in the second step leaves a stored type without a matching section.
		dbPersistence.commit();
		
		// RECIPROCATE TO CLASSROOM SECTION
		
		int sectionSequence = 1;
		// The mirror section takes the next free section sequence by the same MAX plus one rule
		// and copies the type's code and name.
		Integer maxSectionSequence = (Integer) dbPersistence.get("select MAX(r.sequence) from ClassroomSection r");	
		if ( maxSectionSequence != null ) {
			sectionSequence = maxSectionSequence.intValue();
			sectionSequence++;
		}
		dbPersistence.begin();
		
		ClassroomSection classroomSection = new ClassroomSection();
		classroomSection.setCode(classroomType.getCode());
		classroomSection.setName(classroomType.getName());
		classroomSection.setClassroomType(classroomType);
		// This flag is what updateCode and updateName look for when copying edits;
		// addClassroomSection in the section setup does not set it.
		classroomSection.setAutoCreate(true);
		classroomSection.setSequence(sectionSequence);
		
		dbPersistence.persist(classroomSection);
		
		dbPersistence.commit();
		
		// Re-read after both commits; the copy preProcess loaded was taken before the insert and
		// lacks the new type.
		List classroomTypes = 
			dbPersistence.list("select r from ClassroomType r order by r.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomType_list.vm";
	}
	
	@Command("updateCode")
	public String updateCode() {
		String classroomTypeId = getParam("classroomTypeId");
		// Per-row field named "code_<id>", as in the other single-field updates.
		String code = getParam("code_" + classroomTypeId);
		
		dbPersistence.begin();
		
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		classroomType.setCode(code);
		
		dbPersistence.commit();
		
		// quotes doubled for the query string literal
		String safeId = String.valueOf(classroomTypeId).replace("'", "''");
		// Finds the section made with this type (autoCreate = 1) and gives it the same code;
		// sections of this type added by hand keep theirs. When none is found only the type
		// changes.
		ClassroomSection classroomSection = (ClassroomSection) dbPersistence.get("select c from ClassroomSection c where c.classroomType.id = '"+safeId+"' and c.autoCreate = 1");
		
		if ( classroomSection != null ) {
			dbPersistence.begin();
			classroomSection.setCode(code);
			dbPersistence.commit();
		}
		
		return basePath + "empty.vm";
	}
	
	@Command("updateName")
	public String updateName() {
		String classroomTypeId = getParam("classroomTypeId");
		String name = getParam("name_" + classroomTypeId);
		
		dbPersistence.begin();
		
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
			classroomType.setName(name);
		
		dbPersistence.commit();
		
		// quotes doubled for the query string literal
		String safeId = String.valueOf(classroomTypeId).replace("'", "''");
		// Same mirroring as updateCode, applied to the name.
		ClassroomSection classroomSection = (ClassroomSection) dbPersistence.get("select c from ClassroomSection c where c.classroomType.id = '"+safeId+"' and c.autoCreate = 1");
		
		if ( classroomSection != null ) {
			dbPersistence.begin();
			classroomSection.setName(name);
			dbPersistence.commit();
		}
		
		return basePath + "empty.vm";
	}
	
	@Command("updateExamType")
	public String updateExamType() {
		String classroomTypeId = getParam("classroomTypeId");
		String examType = getParam("examType_" + classroomTypeId);
		
		boolean exam = "1".equals(examType);
		
		dbPersistence.begin();
		
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		classroomType.setExamType(exam);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updateSlotCount")
	public String updateSlotCount() {
		String classroomTypeId = getParam("classroomTypeId");
		String slotCount = getParam("slotCount_" + classroomTypeId);
		
		int s = 1;
		try {
			s = Integer.parseInt(slotCount);
		} catch(Exception e) {}
		
		dbPersistence.begin();
		
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		classroomType.setSlotCount(s);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updatePriority")
	public String updatePriority() {

		String classroomTypeId = getParam("classroomTypeId");
		String priority = getParam("priority_" + classroomTypeId);
		
		// Unlike slot count, priority falls back to 0 when the value is missing or not a number.
		int s = 0;
		try {
			s = Integer.parseInt(priority);
		} catch(Exception e) {}
		
		dbPersistence.begin();
		
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		classroomType.setPriority(s);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("saveRooms")
	public String saveRooms() {
		String classroomTypeId = getParam("classroomTypeId");
		
		ClassroomType classroomType = dbPersistence.find(ClassroomType.class, classroomTypeId);
		context.put("classroomType", classroomType);
		
		// Checked rooms arrive as the multi-value parameter "rooms_<id>". All rooms are looked up
		// before the transaction, then the collection is cleared and refilled, so afterwards it
		// holds the submitted set. With nothing checked the parameter is null and the collection
		// is only cleared.
		String[] roomIds = request.getParameterValues("rooms_" + classroomTypeId);
		
		if ( roomIds != null ) {
			List<Room> rooms = new ArrayList<Room>();
			
			for(String roomId : roomIds) {
				Room room = dbPersistence.find(Room.class, roomId);
				rooms.add(room);
			}
			
			dbPersistence.begin();
			
			classroomType.getRooms().clear();
			
			for(Room room : rooms ) {
				classroomType.addRoom(room);
			}
			
			dbPersistence.commit();
		} else {
			// RESET ROOM 
			dbPersistence.begin();
			
			classroomType.getRooms().clear();
			
			dbPersistence.commit();
		}
		
		return basePath + "rooms.vm";
	}
	
	@Command("deleteClassroom")
	public String deleteClassroom() {
		// Removed first so a message is present only when this delete is refused.
		context.remove("message");
		
		String classroomTypeId = getParam("classroomTypeId");
		ClassroomType classroomType = 
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		// quotes doubled for the query string literals
		String safeId = String.valueOf(classroomTypeId).replace("'", "''");
		
		List sectionList = 
			dbPersistence.list("select cs from ClassroomSection cs where cs.classroomType.id = '"+safeId+"'");
		
		List<ClassroomSection> sections = new ArrayList<ClassroomSection>();
		sections.addAll(sectionList);
		
		String message = "";
		
		List timetableClassrooms = 
			dbPersistence.list("select c from educate.timetabling.entity.Classroom c where c.classroomSection.classroomType.id = '"+safeId+"'");
		
		// Uses in timetable classrooms and in templates are added together; e.g. 2 classrooms and
		// 1 template give 3 plus both message parts, and nothing is removed.
		int count = timetableClassrooms.size();
		
		if ( timetableClassrooms.size() > 0 ) 
			message = "Classroom being used in Timetable.";
		
		List templateList = 
			dbPersistence.list("select c from ClassroomTemplate c where c.section.classroomType.id = '"+safeId+"'");
		
		count += templateList.size();
		if ( templateList.size() > 0 ) 
			message += " Classroom being used in Subjects Setup.";
		
		// All sections of the type, the auto-created one included, are removed in the same
		// transaction as the type and ahead of it.
		if ( count == 0 ) {
			dbPersistence.begin();
			for(ClassroomSection section : sections ) {
				dbPersistence.remove(section);
			}
			dbPersistence.remove(classroomType);
			dbPersistence.commit();
		} else {
			context.put("message", message);
			System.out.println(message);
		}
		
		
		// Re-read so the list reflects whether the type was removed.
		List classroomTypes = 
			dbPersistence.list("select r from ClassroomType r order by r.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomType_list.vm";

	}
	
	
	
	@Command("updateSequence")
	public String updateSequence() {
		String[] ids =  request.getParameterValues("ids");
		
		int sequence = 0;
		// Same reorder rule as for sections: array position becomes the sequence, one transaction
		// per id.
		for ( String id : ids ) {
			sequence++;
			
			ClassroomType classroomType =
				dbPersistence.find(ClassroomType.class, id);
			
			dbPersistence.begin();
			
			classroomType.setSequence(sequence);
			
			dbPersistence.commit();
		}
		
		List classroomTypes = 
			dbPersistence.list("select r from ClassroomType r order by r.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomType_list.vm";
	}
	
	@Command("roomList")
	public String roomList() {
		String classroomTypeId = getParam("classroomTypeId");
		
		ClassroomType classroomType = dbPersistence.find(ClassroomType.class, classroomTypeId);
		context.put("classroomType", classroomType);
		
		// Every room is offered by sequence; the type's current rooms come from the classroomType
		// put in the context above.
		List rooms = dbPersistence.list("select r from educate.timetabling.entity.Room r order by r.sequence");
		context.put("rooms", rooms);
		
		return basePath + "roomList.vm";
	}
	
	@Command("updateAcademicActivityType")
	public String updateAcademicActivityType() {
		String classroomTypeId = getParam("classroomTypeId");
		ClassroomType classroomType =
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		String academicActivityTypeId = getParam("academicActivityTypeId_" + classroomTypeId);
		
		AcademicActivityType activityType =
			dbPersistence.find(AcademicActivityType.class, academicActivityTypeId);
		
		// The setter runs before begin, and the begin/commit pair that follows does no other work,
		// so the commit is the only write step for this change.
		classroomType.setActivityType(activityType);
		
		dbPersistence.begin();
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updateLearningActivityType")
	public String updateLearningActivityType() {
		String classroomTypeId = getParam("classroomTypeId");
		ClassroomType classroomType =
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		String learningActivityTypeId = getParam("learningActivityTypeId_" + classroomTypeId);
		
		LearningActivityType learningActivityType = 
			dbPersistence.find(LearningActivityType.class, learningActivityTypeId);
		
		// Same order as updateAcademicActivityType: set first, then an otherwise empty
		// begin/commit.
		classroomType.setLearningActivityType(learningActivityType);
		
		dbPersistence.begin();
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
}
