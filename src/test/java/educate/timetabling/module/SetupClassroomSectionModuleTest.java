package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomType;

public class SetupClassroomSectionModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomSectionModule";

	static ClassroomType type(String code) {
		ClassroomType t = new ClassroomType();
		t.setCode(code);
		t.setName("Type " + code);
		Portal.save(t);
		return t;
	}

	static ClassroomSection section(String code) {
		return (ClassroomSection) Portal.query("select s from ClassroomSection s where s.code = :c", "c", code).get(0);
	}

	@Test
	public void addsASectionAfterTheLastAndListsIt() throws Exception {
		ClassroomType t = type("ST1");
		Portal p = new Portal("csection1", "admin");
		assertTrue(p.get(M).contains("Type ST1"));
		String page = p.post(M, "command", "addClassroomSection", "classroomSection_code", "S1A", "classroomSection_name", "One A",
				"classroomTypeId", t.getId());
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S1B", "classroomSection_name", "One B");
		assertTrue(page.contains("value=\"One A\""));
		assertEquals(t.getId(), section("S1A").getClassroomType().getId());
		assertEquals(section("S1A").getSequence() + 1, section("S1B").getSequence());
	}

	@Test
	public void editsCodeNameAndTypeInPlace() throws Exception {
		ClassroomType t = type("ST2");
		Portal p = new Portal("csection2", "admin");
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S2", "classroomSection_name", "Two");
		String id = section("S2").getId();
		assertTrue(p.post(M, "command", "updateCode", "classroomSectionId", id, "code_" + id, "S2X").contains("Saved"));
		p.post(M, "command", "updateName", "classroomSectionId", id, "name_" + id, "Two X");
		p.post(M, "command", "updateClassroomType", "classroomSectionId", id, "classroomTypeId_" + id, t.getId());
		ClassroomSection s = Portal.find(ClassroomSection.class, id);
		assertEquals("S2X Two X " + t.getId(), s.getCode() + " " + s.getName() + " " + s.getClassroomType().getId());
		assertTrue(p.get(M).contains("value=\"Two X\""));
	}

	@Test
	public void reordersSections() throws Exception {
		Portal p = new Portal("csection3", "admin");
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S3A", "classroomSection_name", "A");
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S3B", "classroomSection_name", "B");
		String page = p.post(M, "command", "updateSequence", "ids", section("S3B").getId(), "ids", section("S3A").getId());
		assertTrue(page.indexOf("value=\"S3B\"") < page.indexOf("value=\"S3A\""));
		assertEquals(1, section("S3B").getSequence());
		assertEquals(2, section("S3A").getSequence());
	}

	@Test
	public void deletesOnlyASectionNoTemplateUses() throws Exception {
		Portal p = new Portal("csection4", "admin");
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S4U", "classroomSection_name", "Used");
		p.post(M, "command", "addClassroomSection", "classroomSection_code", "S4F", "classroomSection_name", "Free");
		Subject subject = new Subject();
		subject.setId("SUB-CS4");
		ClassroomTemplate template = new ClassroomTemplate();
		template.setSubject(subject);
		template.setSection(section("S4U"));
		Portal.save(subject, template);
		String used = section("S4U").getId(), free = section("S4F").getId();
		assertTrue(p.get(M + "?command=delete&classroomSectionId=" + used).contains("S4U"));
		assertTrue(Portal.find(ClassroomSection.class, used) != null);
		assertTrue(!p.get(M + "?command=delete&classroomSectionId=" + free).contains("S4F"));
		assertNull(Portal.find(ClassroomSection.class, free));
	}
}
