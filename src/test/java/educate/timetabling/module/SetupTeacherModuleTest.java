/*
 * Tests the first teacher setup screen: listing teachers by AIM campus and faculty, adding and
 * editing a teacher with working hours and groups, and adding and removing the teacher's subjects.
 * Its static helpers save AIM campuses, departments, teachers and subjects straight to the
 * database, and SetupTeacherModule2Test uses them too.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.*;
import educate.timetabling.entity.*;

public class SetupTeacherModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupTeacherModule";

	static AIMCampus aimCampus(String id) {
		AIMCampus c = new AIMCampus();
		c.setId(id);
		Portal.save(c);
		return c;
	}

	static AIMDepartment department(String id) {
		AIMDepartment d = new AIMDepartment();
		d.setId(id);
		Portal.save(d);
		return d;
	}

	/**
	 * id and code are both set to code, so the teacher can be found by its code; the name is Name
	 * <code>, which the name searches match.
	 */
	static Teacher teacher(String code, AIMCampus campus, AIMDepartment faculty) {
		Teacher t = new Teacher();
		t.setId(code);
		t.setCode(code);
		t.setName("Name " + code);
		t.setCampus(campus);
		t.setFaculty(faculty);
		Portal.save(t);
		return t;
	}

	/**
	 * The name is Subject <id>, for example Subject S-T3P, which the subject searches match.
	 */
	static Subject subject(String id, AIMDepartment department) {
		Subject s = new Subject();
		s.setId(id);
		s.setName("Subject " + id);
		s.setDepartment(department);
		Portal.save(s);
		return s;
	}

	@Test
	public void listsTheTeachersOfACampusAndFaculty() throws Exception {
		Portal.campusFor("teacher1");
		AIMCampus campus = aimCampus("AC-T1");
		AIMDepartment faculty = department("AD-T1");
		teacher("T1A", campus, faculty);
		teacher("T1B", campus, null);
		// T1C has the faculty but another campus, so the listing must filter on both.
		teacher("T1C", aimCampus("AC-T1B"), faculty);
		Portal p = new Portal("teacher1", "admin");
		assertTrue(p.get(M).contains("value=\"AD-T1\""));
		String page = p.post(M, "command", "listTeachers", "campusId", "AC-T1", "facultyId", "AD-T1");
		assertTrue(page.contains("T1A") && !page.contains("T1B") && !page.contains("T1C"));
		// An empty facultyId picks the teachers with no faculty instead of all of them: T1B but
		// not T1A.
		page = p.post(M, "command", "listTeachers", "campusId", "AC-T1", "facultyId", "");
		assertTrue(page.contains("T1B") && !page.contains("T1A"));
	}

	@Test
	public void addsAndEditsATeacherAndTheGroups() throws Exception {
		Portal.campusFor("teacher2");
		aimCampus("AC-T2");
		department("AD-T2");
		TeacherGroup group = new TeacherGroup();
		group.setCode("G-T2");
		Portal.save(group);
		Portal p = new Portal("teacher2", "admin");
		// The add form offers each teacher group as a checkbox whose value is the group id.
		assertTrue(p.get(M + "?command=addTeacher&campusId=AC-T2&facultyId=AD-T2").contains("value=\"" + group.getId() + "\" >"));
		// The empty teacherId makes this a new teacher; the test then finds it under the id T2,
		// which is its code.
		String page = p.post(M, "command", "saveTeacher", "campusId", "AC-T2", "facultyId", "AD-T2", "teacherId", "",
				"code", "T2", "name", "Devi", "limitTeachingHours", "5", "fridayStartTime", "0900", "teacherGroupIds", group.getId());
		assertTrue(page.contains("<td>T2</td><td>Devi</td><td>G-T2 </td>"));
		Teacher t = Portal.find(Teacher.class, "T2");
		assertEquals("AD-T2 5 0900 1", t.getFaculty().getId() + " " + t.getLimitTeachingHours() + " " + t.getFridayStartTime() + " " + t.getTeacherGroups().size());
		page = p.get(M + "?command=editTeacher&teacherId=T2");
		assertTrue(page.contains("value=\"Devi\"") && page.contains("checked") && page.contains("name=\"facultyId\" value=\"AD-T2\""));
		// The edit post sends no teacherGroupIds, and the stored group count goes from 1 to 0, so
		// the groups are replaced by what the form sends.
		p.post(M, "command", "saveTeacher", "campusId", "AC-T2", "facultyId", "AD-T2", "teacherId", "T2", "code", "T2", "name", "Devi K");
		t = Portal.find(Teacher.class, "T2");
		assertEquals("Devi K 0", t.getName() + " " + t.getTeacherGroups().size());
	}

	@Test
	public void givesATeacherSubjectsAndTakesThemAway() throws Exception {
		Portal.campusFor("teacher3");
		AIMDepartment faculty = department("AD-T3");
		TeacherSubject taught = new TeacherSubject();
		taught.setTeacher(teacher("T3", aimCampus("AC-T3"), faculty));
		taught.setSubject(subject("S-T3M", faculty));
		subject("S-T3P", faculty);
		subject("S-T3X", department("AD-T3X"));
		Portal.save(taught);
		Portal p = new Portal("teacher3", "admin");
		String page = p.get(M + "?command=editSubjects&teacherId=T3&facultyId=AD-T3");
		assertTrue(page.contains("value=\"" + taught.getId() + "\"") && page.contains("value=\"S-T3P\"") && !page.contains("value=\"S-T3M\""));
		// One post both adds and removes: additions are subject ids, and removals are
		// TeacherSubject ids.
		page = p.post(M, "command", "addSubjects", "teacherId", "T3", "facultyId", "AD-T3", "addSubjectIds", "S-T3P", "removeSubjectIds", taught.getId());
		assertNull(Portal.find(TeacherSubject.class, taught.getId()));
		assertEquals(1, Portal.query("select ts from TeacherSubject ts where ts.teacher.id = 'T3' and ts.subject.id = 'S-T3P'").size());
		assertTrue(page.contains("value=\"S-T3M\""));
		// This search reaches beyond the faculty: S-T3X of department AD-T3X comes back, and so
		// does S-T3P, which the teacher now teaches.
		page = p.post(M, "command", "listOtherSubjects", "teacherId", "T3", "facultyId", "AD-T3", "searchSubject", "SUBJECT S-T3");
		assertTrue(page.contains("S-T3M") && page.contains("S-T3X") && page.contains("S-T3P"));
	}
}
