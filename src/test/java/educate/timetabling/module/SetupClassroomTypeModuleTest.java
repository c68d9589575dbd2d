/*
 * Tests the classroom type module: adding a type, editing it field by field, reordering, deleting
 * and giving it rooms. Adding a type also creates a section for it marked autoCreate, and code and
 * name edits are expected to reach that section but not sections made by hand. A type whose
 * section is used by a ClassroomTemplate must not be deleted.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.*;

public class SetupClassroomTypeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomTypeModule";

	/**
	 * Adds a type through the module with the name "Name " plus the code, then loads it by code.
	 */
	static ClassroomType type(Portal p, String code) throws Exception {
		p.post(M, "command", "addClassroomType", "classroomType_code", code, "classroomType_name", "Name " + code);
		return byCode(code);
	}

	/**
	 * Loads a type by its code; codes must be unique across tests for get(0) to pick the right
	 * one.
	 */
	static ClassroomType byCode(String code) {
		return (ClassroomType) Portal.query("select t from ClassroomType t where t.code = :c", "c", code).get(0);
	}

	/**
	 * Finds the section created with the type, the one marked autoCreate, as opposed to sections
	 * added by hand.
	 */
	static ClassroomSection autoSection(ClassroomType t) {
		return (ClassroomSection) Portal.query("select s from ClassroomSection s where s.classroomType.id = :t and s.autoCreate = true", "t", t.getId()).get(0);
	}

	@Test
	public void addsATypeWithItsOwnSectionAndListsIt() throws Exception {
		Portal p = new Portal("ctype1", "admin");
		String page = p.post(M, "command", "addClassroomType", "classroomType_code", "LEC1", "classroomType_name", "Lecture",
				"classroomType_slotCount", "abc", "classroomType_examType", "1");
		assertTrue(page.contains("value=\"Lecture\""));
		ClassroomType t = byCode("LEC1");
		// The own section takes the type's name, Lecture.
		assertEquals("1 true Lecture", t.getSlotCount() + " " + t.getExamType() + " " + autoSection(t).getName());
		assertTrue(p.get(M).contains("value=\"LEC1\""));
	}

	@Test
	public void editsInPlaceAndCarriesCodeAndNameToTheOwnSectionOnly() throws Exception {
		Portal p = new Portal("ctype2", "admin");
		ClassroomType t = type(p, "TUT2");
		ClassroomSection byHand = new ClassroomSection();
		byHand.setCode("TUT2-H");
		byHand.setClassroomType(t);
		AcademicActivityType academic = new AcademicActivityType();
		academic.setName("Teaching 2");
		LearningActivityType learning = new LearningActivityType();
		Portal.save(byHand, academic, learning);
		String id = t.getId();
		// Triples of command suffix, field prefix and value; the field name is the prefix plus an
		// underscore and the type id.
		String[] edits = { "Code", "code", "TUT2X", "Name", "name", "Tutorial X", "ExamType", "examType", "1", "SlotCount", "slotCount", "3",
				"Priority", "priority", "x", "AcademicActivityType", "academicActivityTypeId", academic.getId(),
				"LearningActivityType", "learningActivityTypeId", learning.getId() };
		// Steps of 3 walk the triples, so seven updates are posted.
		for (int i = 0; i < edits.length; i += 3) {
			assertTrue(p.post(M, "command", "update" + edits[i], "classroomTypeId", id, edits[i + 1] + "_" + id, edits[i + 2]).contains("Saved"));
		}
		assertTrue(p.get(M).contains(">Teaching 2</option>"));
		t = Portal.find(ClassroomType.class, id);
		// The priority x is not a number and ends up stored as 0, while the other fields hold the
		// posted values.
		assertEquals("TUT2X Tutorial X 3 0 true " + academic.getId() + " " + learning.getId(), t.getCode() + " " + t.getName() + " "
				+ t.getSlotCount() + " " + t.getPriority() + " " + t.getExamType() + " " + t.getActivityType().getId() + " " + t.getLearningActivityType().getId());
		// The code and name edits reached the own section, while the hand-made TUT2-H section
		// keeps its code.
		assertEquals("TUT2X Tutorial X", autoSection(t).getCode() + " " + autoSection(t).getName());
		assertEquals("TUT2-H", Portal.find(ClassroomSection.class, byHand.getId()).getCode());
	}

	@Test
	public void reordersTypes() throws Exception {
		Portal p = new Portal("ctype3", "admin");
		ClassroomType a = type(p, "A3"), b = type(p, "B3");
		// A later add gets a higher sequence than an earlier one.
		assertTrue(a.getSequence() < b.getSequence());
		String page = p.post(M, "command", "updateSequence", "ids", b.getId(), "ids", a.getId());
		assertTrue(page.indexOf("value=\"B3\"") < page.indexOf("value=\"A3\""));
		// b was posted first, so a is second and gets sequence 2.
		assertEquals(2, Portal.find(ClassroomType.class, a.getId()).getSequence());
	}

	@Test
	public void deletesAnUnusedTypeWithItsSectionsButKeepsOneInUse() throws Exception {
		Portal p = new Portal("ctype4", "admin");
		ClassroomType used = type(p, "USED4"), free = type(p, "FREE4");
		ClassroomSection section = autoSection(free);
		Subject subject = new Subject();
		subject.setId("SUB-CT4");
		subject.setCode("SUB-CT4");
		ClassroomTemplate template = new ClassroomTemplate();
		template.setSubject(subject);
		// The template uses the used type's own section, which is what blocks deleting that type.
		template.setSection(autoSection(used));
		Portal.save(subject, template);
		// A refused delete shows this message, and the type stays stored.
		assertTrue(p.get(M + "?command=deleteClassroom&classroomTypeId=" + used.getId()).contains("Classroom being used in Subjects Setup."));
		assertTrue(Portal.find(ClassroomType.class, used.getId()) != null);
		assertTrue(!p.get(M + "?command=deleteClassroom&classroomTypeId=" + free.getId()).contains("FREE4"));
		assertNull(Portal.find(ClassroomType.class, free.getId()));
		// Deleting the free type also removes its own section.
		assertNull(Portal.find(ClassroomSection.class, section.getId()));
	}

	@Test
	public void givesATypeItsRooms() throws Exception {
		Portal p = new Portal("ctype5", "admin");
		String id = type(p, "LAB5").getId();
		Room r1 = new Room(), r2 = new Room();
		r1.setName("Lab room 5a");
		r2.setName("Lab room 5b");
		Portal.save(r1, r2);
		assertTrue(p.get(M + "?command=roomList&classroomTypeId=" + id).contains("Lab room 5b"));
		// Rooms are sent as rooms_<typeId> values, and only the rooms posted are kept, so posting
		// r2 alone drops r1 from the page.
		String page = p.post(M, "command", "saveRooms", "classroomTypeId", id, "rooms_" + id, r2.getId());
		assertTrue(page.contains("Lab room 5b") && !page.contains("Lab room 5a"));
		assertEquals(1, Portal.find(ClassroomType.class, id).getRooms().size());
		// Posting with no rooms_ field clears the type's rooms, bringing the count to 0.
		p.post(M, "command", "saveRooms", "classroomTypeId", id);
		assertEquals(0, Portal.find(ClassroomType.class, id).getRooms().size());
	}
}
