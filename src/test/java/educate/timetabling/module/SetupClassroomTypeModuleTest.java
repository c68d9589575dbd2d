package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.AcademicActivityType;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;

public class SetupClassroomTypeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomTypeModule";

	static ClassroomType type(String code) {
		return (ClassroomType) Portal.query("select t from ClassroomType t where t.code = :c", "c", code).get(0);
	}

	static ClassroomSection autoSection(ClassroomType t) {
		return (ClassroomSection) Portal.query("select s from ClassroomSection s where s.classroomType.id = :t and s.autoCreate = true", "t", t.getId()).get(0);
	}

	@Test
	public void addsATypeWithItsOwnSectionAndListsIt() throws Exception {
		Portal p = new Portal("ctype1", "admin");
		String page = p.post(M, "command", "addClassroomType", "classroomType_code", "LEC1", "classroomType_name", "Lecture",
				"classroomType_slotCount", "abc", "classroomType_examType", "1");
		assertTrue(page.contains("value=\"Lecture\""));
		ClassroomType t = type("LEC1");
		assertEquals(1, t.getSlotCount());
		assertTrue(t.getExamType());
		assertEquals("Lecture", autoSection(t).getName());
		assertTrue(p.get(M).contains("value=\"LEC1\""));
	}

	@Test
	public void editsInPlaceAndCarriesCodeAndNameToTheOwnSectionOnly() throws Exception {
		Portal p = new Portal("ctype2", "admin");
		p.post(M, "command", "addClassroomType", "classroomType_code", "TUT2", "classroomType_name", "Tutorial");
		ClassroomType t = type("TUT2");
		ClassroomSection byHand = new ClassroomSection();
		byHand.setCode("TUT2-H");
		byHand.setClassroomType(t);
		AcademicActivityType academic = new AcademicActivityType();
		academic.setName("Teaching 2");
		LearningActivityType learning = new LearningActivityType();
		learning.setName("Lab work 2");
		Portal.save(byHand, academic, learning);
		String id = t.getId();
		assertTrue(p.post(M, "command", "updateCode", "classroomTypeId", id, "code_" + id, "TUT2X").contains("Saved"));
		p.post(M, "command", "updateName", "classroomTypeId", id, "name_" + id, "Tutorial X");
		p.post(M, "command", "updateExamType", "classroomTypeId", id, "examType_" + id, "1");
		p.post(M, "command", "updateSlotCount", "classroomTypeId", id, "slotCount_" + id, "3");
		p.post(M, "command", "updatePriority", "classroomTypeId", id, "priority_" + id, "x");
		assertTrue(p.get(M).contains(">Teaching 2<"));
		p.post(M, "command", "updateAcademicActivityType", "classroomTypeId", id, "academicActivityTypeId_" + id, academic.getId());
		p.post(M, "command", "updateLearningActivityType", "classroomTypeId", id, "learningActivityTypeId_" + id, learning.getId());
		t = Portal.find(ClassroomType.class, id);
		assertEquals("TUT2X Tutorial X 3 0", t.getCode() + " " + t.getName() + " " + t.getSlotCount() + " " + t.getPriority());
		assertTrue(t.getExamType());
		assertEquals("Teaching 2", t.getActivityType().getName());
		assertEquals("Lab work 2", t.getLearningActivityType().getName());
		assertEquals("TUT2X Tutorial X", autoSection(t).getCode() + " " + autoSection(t).getName());
		assertEquals("TUT2-H", Portal.find(ClassroomSection.class, byHand.getId()).getCode());
	}

	@Test
	public void reordersTypes() throws Exception {
		Portal p = new Portal("ctype3", "admin");
		p.post(M, "command", "addClassroomType", "classroomType_code", "A3", "classroomType_name", "A");
		p.post(M, "command", "addClassroomType", "classroomType_code", "B3", "classroomType_name", "B");
		assertTrue(type("A3").getSequence() < type("B3").getSequence());
		String page = p.post(M, "command", "updateSequence", "ids", type("B3").getId(), "ids", type("A3").getId());
		assertTrue(page.indexOf("value=\"B3\"") < page.indexOf("value=\"A3\""));
		assertEquals(1, type("B3").getSequence());
		assertEquals(2, type("A3").getSequence());
	}

	@Test
	public void deletesAnUnusedTypeWithItsSectionsButKeepsOneInUse() throws Exception {
		Portal p = new Portal("ctype4", "admin");
		p.post(M, "command", "addClassroomType", "classroomType_code", "USED4", "classroomType_name", "Used");
		p.post(M, "command", "addClassroomType", "classroomType_code", "FREE4", "classroomType_name", "Free");
		ClassroomType used = type("USED4"), free = type("FREE4");
		ClassroomSection section = autoSection(free);
		Subject subject = new Subject();
		subject.setId("SUB-CT4");
		ClassroomTemplate template = new ClassroomTemplate();
		template.setSubject(subject);
		template.setSection(autoSection(used));
		Portal.save(subject, template);
		String page = p.get(M + "?command=deleteClassroom&classroomTypeId=" + used.getId());
		assertTrue(page.contains("Classroom being used in Subjects Setup."));
		assertTrue(Portal.find(ClassroomType.class, used.getId()) != null);
		page = p.get(M + "?command=deleteClassroom&classroomTypeId=" + free.getId());
		assertTrue(!page.contains("being used") && !page.contains("FREE4"));
		assertNull(Portal.find(ClassroomType.class, free.getId()));
		assertNull(Portal.find(ClassroomSection.class, section.getId()));
	}

	@Test
	public void givesATypeItsRooms() throws Exception {
		Portal p = new Portal("ctype5", "admin");
		p.post(M, "command", "addClassroomType", "classroomType_code", "LAB5", "classroomType_name", "Lab");
		Room r1 = new Room(), r2 = new Room();
		r1.setName("Lab room 5a");
		r2.setName("Lab room 5b");
		Portal.save(r1, r2);
		String id = type("LAB5").getId();
		assertTrue(p.get(M + "?command=roomList&classroomTypeId=" + id).contains("Lab room 5b"));
		String page = p.post(M, "command", "saveRooms", "classroomTypeId", id, "rooms_" + id, r2.getId());
		assertTrue(page.contains("Lab room 5b") && !page.contains("Lab room 5a"));
		assertEquals(1, type("LAB5").getRooms().size());
		p.post(M, "command", "saveRooms", "classroomTypeId", id);
		assertEquals(0, type("LAB5").getRooms().size());
	}
}
