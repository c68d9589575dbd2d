/*
 * Tests the section setup module: adding sections with an optional classroom type, editing code,
 * name and type one field per command, reordering, and deleting. Sections are created through the
 * module by the section helper and then read back by code. The delete test expects a section that
 * a ClassroomTemplate refers to to be kept and still listed.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.*;

public class SetupClassroomSectionModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomSectionModule";

	/**
	 * Posts the add form and then loads the new row by code, so codes must be unique across tests
	 * for get(0) to find the right section.
	 */
	static ClassroomSection section(Portal p, String code, String typeId) throws Exception {
		p.post(M, "command", "addClassroomSection", "classroomSection_code", code, "classroomSection_name", "Name " + code, "classroomTypeId", typeId);
		return (ClassroomSection) Portal.query("select s from ClassroomSection s where s.code = :c", "c", code).get(0);
	}

	@Test
	public void addsASectionAfterTheLastAndListsIt() throws Exception {
		ClassroomType t = new ClassroomType();
		t.setName("Type ST1");
		Portal.save(t);
		Portal p = new Portal("csection1", "admin");
		assertTrue(p.get(M).contains("Type ST1"));
		// An empty classroomTypeId is accepted, which gives a section with no type.
		ClassroomSection a = section(p, "S1A", t.getId()), b = section(p, "S1B", "");
		assertEquals(t.getId(), a.getClassroomType().getId());
		// Each new section is placed right after the last one; with a at sequence n, b gets n + 1.
		assertEquals(a.getSequence() + 1, b.getSequence());
		assertTrue(p.get(M).contains("value=\"Name S1A\""));
	}

	@Test
	public void editsCodeNameAndTypeInPlace() throws Exception {
		ClassroomType t = new ClassroomType();
		Portal.save(t);
		Portal p = new Portal("csection2", "admin");
		String id = section(p, "S2", "").getId();
		// Each update command names the section in classroomSectionId and reads its value from a
		// field whose name ends in that id.
		assertTrue(p.post(M, "command", "updateCode", "classroomSectionId", id, "code_" + id, "S2X").contains("Saved"));
		p.post(M, "command", "updateName", "classroomSectionId", id, "name_" + id, "Two X");
		p.post(M, "command", "updateClassroomType", "classroomSectionId", id, "classroomTypeId_" + id, t.getId());
		ClassroomSection s = Portal.find(ClassroomSection.class, id);
		assertEquals("S2X Two X " + t.getId(), s.getCode() + " " + s.getName() + " " + s.getClassroomType().getId());
	}

	@Test
	public void reordersSections() throws Exception {
		Portal p = new Portal("csection3", "admin");
		ClassroomSection a = section(p, "S3A", ""), b = section(p, "S3B", "");
		// The ids are posted in their new order, b first, and the page then lists the sections in
		// that order.
		String page = p.post(M, "command", "updateSequence", "ids", b.getId(), "ids", a.getId());
		assertTrue(page.indexOf("value=\"S3B\"") < page.indexOf("value=\"S3A\""));
		// a is now second, and sequences are numbered from 1 by position, so it gets 2.
		assertEquals(2, Portal.find(ClassroomSection.class, a.getId()).getSequence());
	}

	@Test
	public void deletesOnlyASectionNoTemplateUses() throws Exception {
		Portal p = new Portal("csection4", "admin");
		ClassroomSection used = section(p, "S4U", ""), free = section(p, "S4F", "");
		Subject subject = new Subject();
		subject.setId("SUB-CS4");
		subject.setCode("SUB-CS4");
		ClassroomTemplate template = new ClassroomTemplate();
		template.setSubject(subject);
		// The template points at used, which is what makes the module refuse to delete that
		// section.
		template.setSection(used);
		Portal.save(subject, template);
		// A refused delete leaves S4U on the returned page; a done delete drops S4F from it.
		assertTrue(p.get(M + "?command=delete&classroomSectionId=" + used.getId()).contains("S4U"));
		assertTrue(!p.get(M + "?command=delete&classroomSectionId=" + free.getId()).contains("S4F"));
		assertTrue(Portal.find(ClassroomSection.class, used.getId()) != null);
		assertNull(Portal.find(ClassroomSection.class, free.getId()));
	}
}
