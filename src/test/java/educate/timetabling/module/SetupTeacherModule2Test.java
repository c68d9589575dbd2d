package educate.timetabling.module;

import static educate.timetabling.module.SetupTeacherModuleTest.aimCampus;
import static educate.timetabling.module.SetupTeacherModuleTest.department;
import static educate.timetabling.module.SetupTeacherModuleTest.subject;
import static educate.timetabling.module.SetupTeacherModuleTest.teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;

public class SetupTeacherModule2Test {
	private static final String M = "/c/educate.timetabling.module.SetupTeacherModule2";

	@Test
	public void listsAndFindsTeachersByNameAndReturnsThereAfterASave() throws Exception {
		Campus mine = Portal.campusFor("teacher21");
		AIMCampus campus = aimCampus("AC-T21");
		AIMDepartment faculty = department("AD-T21");
		teacher("T21A", "Farid Tan", campus, faculty);
		teacher("T21B", "Gopal", campus, null);
		Portal p = new Portal("teacher21", "admin");
		p.post("/c/db.data.DbQueryModule", "command", "runSQLStatement", "sql", "update Campus set aimCampus_id = 'AC-T21' where id = '" + mine.getId() + "'");
		assertTrue(p.get(M).contains("value=\"AC-T21\" selected"));
		String page = p.post(M, "command", "listTeachers", "campusId", "AC-T21", "facultyId", "");
		assertTrue(page.contains("Gopal") && !page.contains("Farid"));
		page = p.post(M, "command", "findTeachers", "campusId", "AC-T21", "facultyId", "", "findName", "TAN");
		assertTrue(page.contains("Farid Tan") && !page.contains("Gopal"));
		page = p.post(M, "command", "saveTeacher", "campusId", "AC-T21", "facultyId", "", "teacherId", "", "code", "T21C", "name", "Hana");
		assertTrue(page.contains("Hana") && page.contains("Farid Tan") && page.contains("Gopal"));
		assertEquals("AC-T21", Portal.find(Teacher.class, "T21C").getCampus().getId());
	}

	@Test
	public void findsOtherSubjectsOfTheFacultyOnly() throws Exception {
		Portal.campusFor("teacher22");
		AIMDepartment faculty = department("AD-T22");
		teacher("T22", "Ismail", aimCampus("AC-T22"), faculty);
		subject("S-T22A", "Chemistry two", faculty);
		subject("S-T22B", "Chemistry elsewhere two", department("AD-T22X"));
		Portal p = new Portal("teacher22", "admin");
		assertTrue(p.get(M + "?command=editSubjects&teacherId=T22&facultyId=AD-T22").contains("Subjects of T22 Ismail"));
		String page = p.post(M, "command", "listOtherSubjects", "teacherId", "T22", "facultyId", "AD-T22", "searchSubject", "chemistry");
		assertTrue(page.contains("Chemistry two") && !page.contains("elsewhere"));
		p.post(M, "command", "addSubjects", "teacherId", "T22", "facultyId", "AD-T22", "addSubjectIds", "S-T22A");
		assertEquals(1, Portal.query("select ts from TeacherSubject ts where ts.teacher.id = 'T22'").size());
	}
}
