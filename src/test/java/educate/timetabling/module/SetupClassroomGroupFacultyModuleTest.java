/*
 * Tests drive the faculty-group setup module through its URL as an admin of a given login, then
 * check the returned page text and the stored ClassroomGroupFaculty rows. Groups are seeded
 * directly through Portal.save so that tests can place them on another campus or with no faculty.
 * Form fields carry the id of the row they edit as a suffix, such as code_<facultyId> when adding
 * and code_<groupId> when updating.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.*;
import educate.timetabling.entity.*;

public class SetupClassroomGroupFacultyModuleTest {
	/**
	 * Every get and post in these tests targets this module path.
	 */
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupFacultyModule";

	/**
	 * Saves the group at once, without going through the module, so a test can put it on any
	 * campus or give it a null faculty.
	 */
	static ClassroomGroupFaculty group(String code, Campus campus, Faculty faculty) {
		ClassroomGroupFaculty g = new ClassroomGroupFaculty();
		g.setCode(code);
		g.setCampus(campus);
		g.setFaculty(faculty);
		Portal.save(g);
		return g;
	}

	@Test
	public void addsAndListsTheGroupsOfTheUsersCampusByFaculty() throws Exception {
		Campus mine = Portal.campusFor("gfaculty1");
		Faculty faculty = new Faculty();
		faculty.setName("Science gf1");
		StudyMode mode = new StudyMode();
		mode.setCode("FT-gf1");
		Portal.save(faculty, mode);
		// This group sits on another login's campus, so the page for gfaculty1 must not list it;
		// the negated contains check after the add relies on this.
		group("OTHER-gf1", Portal.campusFor("gfaculty1b"), faculty);
		Portal p = new Portal("gfaculty1", "admin");
		assertTrue(p.get(M).contains("Science gf1"));
		String f = faculty.getId();
		// The add form is keyed by faculty, so each field name ends in the faculty id and several
		// faculties can share one form.
		String page = p.post(M, "command", "addGroup", "facultyId", f, "code_" + f, "SC1-gf1", "name_" + f, "Science one", "studyModeId_" + f, mode.getId());
		assertTrue(page.contains("value=\"SC1-gf1\"") && page.contains("selected>FT-gf1") && !page.contains("OTHER-gf1"));
		ClassroomGroupFaculty g = (ClassroomGroupFaculty) Portal.query("select g from ClassroomGroupFaculty g where g.code = 'SC1-gf1'").get(0);
		// The campus and faculty ids are compared as one joined string, so a failure shows both
		// values at once.
		assertEquals(mine.getId() + " " + f, g.getCampus().getId() + " " + g.getFaculty().getId());
	}

	@Test
	public void updatesAndDeletesGroupsNoClassUses() throws Exception {
		Campus mine = Portal.campusFor("gfaculty2");
		StudyMode mode = new StudyMode();
		// Both groups sit on the user's campus with no faculty, and only used is then put into a
		// ClassroomTemplateGroup, which decides which delete succeeds.
		ClassroomGroupFaculty used = group("USED-gf2", mine, null), free = group("FREE-gf2", mine, null);
		ClassroomTemplateGroup classGroup = new ClassroomTemplateGroup();
		classGroup.getFacultyGroups().add(used);
		Portal.save(mode, classGroup);
		Portal p = new Portal("gfaculty2", "admin");
		String id = used.getId();
		assertTrue(p.post(M, "command", "updateGroup", "groupId", id, "code_" + id, "U-gf2", "name_" + id, "Two", "studyModeId_" + id, mode.getId()).contains("Saved"));
		ClassroomGroupFaculty g = Portal.find(ClassroomGroupFaculty.class, id);
		assertEquals("U-gf2 Two " + mode.getId(), g.getCode() + " " + g.getName() + " " + g.getStudyMode().getId());
		// Deletes are sent by GET, and the outcome is read back through Portal.find rather than
		// from the page.
		p.get(M + "?command=deleteGroup&groupId=" + id);
		p.get(M + "?command=deleteGroup&groupId=" + free.getId());
		assertTrue(Portal.find(ClassroomGroupFaculty.class, id) != null);
		assertNull(Portal.find(ClassroomGroupFaculty.class, free.getId()));
	}
}
