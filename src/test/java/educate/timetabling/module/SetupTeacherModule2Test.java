/*
 * Tests the second teacher setup screen, which picks an AIM campus and lists, finds and saves
 * teachers there, and edits a teacher's subjects. The helpers come from SetupTeacherModuleTest.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupTeacherModuleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.Campus;

public class SetupTeacherModule2Test {
	private static final String M = "/c/educate.timetabling.module.SetupTeacherModule2";

	@Test
	public void listsAndFindsTeachersByNameAndReturnsThereAfterASave() throws Exception {
		Campus mine = Portal.campusFor("teacher21");
		AIMCampus campus = aimCampus("AC-T21");
		teacher("T21A", campus, department("AD-T21"));
		teacher("T21B", campus, null);
		Portal p = new Portal("teacher21", "admin");
		// Links the user's campus to AIM campus AC-T21 by running SQL through the query module, so
		// the screen preselects AC-T21.
		p.post("/c/db.data.DbQueryModule", "command", "runSQLStatement", "sql", "update Campus set aimCampus_id = 'AC-T21' where id = '" + mine.getId() + "'");
		assertTrue(p.get(M).contains("value=\"AC-T21\" selected"));
		// An empty facultyId lists the teachers of the campus with no faculty: T21B but not T21A.
		String page = p.post(M, "command", "listTeachers", "campusId", "AC-T21", "facultyId", "");
		assertTrue(page.contains("T21B") && !page.contains("T21A"));
		// NAME T21A finds the teacher named Name T21A, so the name search ignores case.
		page = p.post(M, "command", "findTeachers", "campusId", "AC-T21", "facultyId", "", "findName", "NAME T21A");
		assertTrue(page.contains("T21A") && !page.contains("T21B"));
		page = p.post(M, "command", "saveTeacher", "campusId", "AC-T21", "facultyId", "", "teacherId", "", "code", "T21C", "name", "Hana");
		// After a save, the full campus list is shown again, with the new teacher and both old
		// ones.
		assertTrue(page.contains("Hana") && page.contains("T21A") && page.contains("T21B"));
		assertEquals("AC-T21", Portal.find(Teacher.class, "T21C").getCampus().getId());
	}

	@Test
	public void findsOtherSubjectsOfTheFacultyOnly() throws Exception {
		Portal.campusFor("teacher22");
		subject("S-T22A", teacher("T22", aimCampus("AC-T22"), department("AD-T22")).getFaculty());
		subject("S-T22B", department("AD-T22X"));
		Portal p = new Portal("teacher22", "admin");
		assertTrue(p.get(M + "?command=editSubjects&teacherId=T22&facultyId=AD-T22").contains("Subjects of T22"));
		// subject s-t22 matches Subject S-T22A regardless of case, while S-T22B of another
		// department is left out.
		String page = p.post(M, "command", "listOtherSubjects", "teacherId", "T22", "facultyId", "AD-T22", "searchSubject", "subject s-t22");
		assertTrue(page.contains("S-T22A") && !page.contains("S-T22B"));
		p.post(M, "command", "addSubjects", "teacherId", "T22", "facultyId", "AD-T22", "addSubjectIds", "S-T22A");
		assertEquals(1, Portal.query("select ts from TeacherSubject ts where ts.teacher.id = 'T22'").size());
	}

	@Test
	public void opensForAUserWithoutACampus() throws Exception {
		aimCampus("AC-T23");
		// User teacher23 has no campus of its own, yet the screen still offers the AIM campus
		// list.
		assertTrue(new Portal("teacher23", "admin").get(M).contains("<option value=\"AC-T23\""));
	}
}
