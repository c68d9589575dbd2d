package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.sis.struct.entity.TeacherSubject;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.TeacherGroup;

public class SetupTeacherModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupTeacherModule";

	static AIMCampus aimCampus(String id) {
		AIMCampus c = new AIMCampus();
		c.setId(id);
		c.setName("Campus " + id);
		Portal.save(c);
		return c;
	}

	static AIMDepartment department(String id) {
		AIMDepartment d = new AIMDepartment();
		d.setId(id);
		d.setName("Faculty " + id);
		Portal.save(d);
		return d;
	}

	static Teacher teacher(String code, String name, AIMCampus campus, AIMDepartment faculty) {
		Teacher t = new Teacher();
		t.setId(code);
		t.setCode(code);
		t.setName(name);
		t.setCampus(campus);
		t.setFaculty(faculty);
		Portal.save(t);
		return t;
	}

	static Subject subject(String id, String name, AIMDepartment department) {
		Subject s = new Subject();
		s.setId(id);
		s.setCode(id);
		s.setName(name);
		s.setDepartment(department);
		Portal.save(s);
		return s;
	}

	@Test
	public void listsTheTeachersOfACampusAndFaculty() throws Exception {
		Portal.campusFor("teacher1");
		AIMCampus campus = aimCampus("AC-T1"), other = aimCampus("AC-T1B");
		AIMDepartment faculty = department("AD-T1");
		teacher("T1A", "Aminah", campus, faculty);
		teacher("T1B", "Badrul", campus, null);
		teacher("T1C", "Chong", other, faculty);
		Portal p = new Portal("teacher1", "admin");
		assertTrue(p.get(M).contains("Faculty AD-T1"));
		String page = p.post(M, "command", "listTeachers", "campusId", campus.getId(), "facultyId", faculty.getId());
		assertTrue(page.contains("Aminah") && !page.contains("Badrul") && !page.contains("Chong"));
		page = p.post(M, "command", "listTeachers", "campusId", campus.getId(), "facultyId", "");
		assertTrue(page.contains("Badrul") && !page.contains("Aminah"));
	}

	@Test
	public void addsAndEditsATeacherAndTheGroups() throws Exception {
		Portal.campusFor("teacher2");
		AIMCampus campus = aimCampus("AC-T2");
		AIMDepartment faculty = department("AD-T2");
		TeacherGroup group = new TeacherGroup();
		group.setCode("G-T2");
		Portal.save(group);
		Portal p = new Portal("teacher2", "admin");
		assertTrue(p.get(M + "?command=addTeacher&campusId=AC-T2&facultyId=AD-T2").contains("value=\"" + group.getId() + "\" >"));
		String page = p.post(M, "command", "saveTeacher", "campusId", campus.getId(), "facultyId", faculty.getId(), "teacherId", "",
				"code", "T2", "name", "Devi", "limitTeachingHours", "5", "fridayStartTime", "0900", "teacherGroupIds", group.getId());
		assertTrue(page.contains("<td>T2</td><td>Devi</td><td>G-T2 </td>"));
		Teacher t = Portal.find(Teacher.class, "T2");
		assertEquals("AD-T2 5 0900 1", t.getFaculty().getId() + " " + t.getLimitTeachingHours() + " " + t.getFridayStartTime() + " " + t.getTeacherGroups().size());
		page = p.get(M + "?command=editTeacher&teacherId=T2");
		assertTrue(page.contains("value=\"Devi\"") && page.contains("checked") && page.contains("name=\"facultyId\" value=\"AD-T2\""));
		p.post(M, "command", "saveTeacher", "campusId", campus.getId(), "facultyId", faculty.getId(), "teacherId", "T2", "code", "T2", "name", "Devi K");
		t = Portal.find(Teacher.class, "T2");
		assertEquals("Devi K 0", t.getName() + " " + t.getTeacherGroups().size());
	}

	@Test
	public void givesATeacherSubjectsAndTakesThemAway() throws Exception {
		Portal.campusFor("teacher3");
		AIMDepartment faculty = department("AD-T3");
		Teacher t = teacher("T3", "Eng", aimCampus("AC-T3"), faculty);
		Subject maths = subject("S-T3M", "Maths three", faculty), physics = subject("S-T3P", "Physics three", faculty);
		subject("S-T3X", "Maths elsewhere three", department("AD-T3X"));
		TeacherSubject taught = new TeacherSubject();
		taught.setTeacher(t);
		taught.setSubject(maths);
		Portal.save(taught);
		Portal p = new Portal("teacher3", "admin");
		String page = p.get(M + "?command=editSubjects&teacherId=T3&facultyId=AD-T3");
		assertTrue(page.contains("value=\"" + taught.getId() + "\"") && page.contains("value=\"S-T3P\"") && !page.contains("value=\"S-T3M\""));
		page = p.post(M, "command", "addSubjects", "teacherId", "T3", "facultyId", "AD-T3", "addSubjectIds", physics.getId(), "removeSubjectIds", taught.getId());
		assertNull(Portal.find(TeacherSubject.class, taught.getId()));
		assertEquals(1, Portal.query("select ts from TeacherSubject ts where ts.teacher.id = 'T3' and ts.subject.id = 'S-T3P'").size());
		assertTrue(page.contains("value=\"S-T3M\""));
		page = p.post(M, "command", "listOtherSubjects", "teacherId", "T3", "facultyId", "AD-T3", "searchSubject", "MATHS");
		assertTrue(page.contains("Maths three") && page.contains("Maths elsewhere three") && !page.contains("Physics"));
	}
}
