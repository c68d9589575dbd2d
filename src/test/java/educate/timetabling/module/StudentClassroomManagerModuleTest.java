/*
 * Exercises the student classroom manager screen as an admin in two flows: moving enrolled
 * students between subject sections, and putting them into and out of classroom sections and
 * numbered groups. Each test seeds its own campus, subject and students through StudentRows. It
 * then posts commands that carry the subject id along and checks both the rendered page and the
 * stored StudentSubject or StudentClassroomGroup rows. The steps run in order, because each
 * command works on the enrolments that the earlier commands left.
 */
package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.db.DbPersistence;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.StudentClassroomGroup;

public class StudentClassroomManagerModuleTest {
	private static final String M = "/c/educate.timetabling.module.StudentClassroomManagerModule";

	/**
	 * Uses the code as both id and code, so form values can name the section by that string.
	 */
	static SubjectSection subjectSection(String code) {
		SubjectSection s = new SubjectSection();
		s.setId(code);
		s.setCode(code);
		Portal.save(s);
		return s;
	}

	@Test
	public void listsStudentsBySubjectSectionAndMovesThem() throws Exception {
		Portal.campusFor("mgr1");
		Subject subject = subject("MGR1");
		SubjectSection s1 = subjectSection("MGR1-S1"), s2 = subjectSection("MGR1-S2");
		enrol("MGR1-A", subject);
		enrol("MGR1-B", subject);
		// enrol makes StudentSubject rows with no subject section. Their ids follow matricNo-code,
		// for example MGR1-A-MGR1. Here the section is set on rows found inside one begin/commit
		// pair.
		DbPersistence db = new DbPersistence();
		db.begin();
		db.find(StudentSubject.class, "MGR1-A-MGR1").setSection(s1);
		db.find(StudentSubject.class, "MGR1-B-MGR1").setSection(s1);
		db.commit();
		Portal p = new Portal("mgr1", "admin");
		assertTrue(p.get(M).contains(">MGR1 Subject MGR1</option>"));
		String page = p.post(M + "?command=listSections", "subjectId", "MGR1");
		// Only MGR1-S1 has students, so only it is expected among the options, although MGR1-S2
		// exists.
		assertTrue(page.contains("value=\"MGR1-S1\"") && !page.contains("value=\"MGR1-S2\"") && page.contains("<option value=\"MGR1\" selected>"));
		page = p.post(M + "?command=listStudents", "subjectId", "MGR1", "sectionId", "MGR1-S1");
		assertTrue(page.contains("Name of MGR1-A") && page.contains("Name of MGR1-B"));
		// The target section goes in selectSectionId and the rows to move go in as StudentSubject
		// ids. The page that comes back re-lists MGR1-S1, so A is gone from it.
		page = p.post(M + "?command=moveSection&subjectId=MGR1&sectionId=MGR1-S1", "selectSectionId", "MGR1-S2", "studentSubjectIds", "MGR1-A-MGR1");
		assertTrue(!page.contains("Name of MGR1-A") && page.contains("Name of MGR1-B"));
		assertEquals("MGR1-S2", Portal.find(StudentSubject.class, "MGR1-A-MGR1").getSection().getId());
		// listStudentsX takes section ids in sectionIds and is expected to show the students of
		// MGR1-S2, now only A.
		page = p.post(M + "?command=listStudentsX", "subjectId", "MGR1", "sectionIds", "MGR1-S2");
		assertTrue(page.contains("Name of MGR1-A") && !page.contains("Name of MGR1-B"));
	}

	@Test
	public void putsStudentsInClassroomSectionsAndGroups() throws Exception {
		Portal.campusFor("mgr2");
		Subject subject = subject("MGR2");
		ClassroomSection lecture = section("MGR2-L");
		// The template ties the subject to the lecture section. After the listClassrooms post, B's
		// enrolment is expected to hold one classroom section, although enrol gave it none.
		ClassroomTemplate template = new ClassroomTemplate();
		template.setSubject(subject);
		template.setSection(lecture);
		Portal.save(template);
		enrol("MGR2-A", subject);
		enrol("MGR2-B", subject);
		Portal p = new Portal("mgr2", "admin");
		p.get(M);
		String l = lecture.getId();
		String page = p.post(M + "?command=listClassrooms", "subjectId", "MGR2");
		// The option value is followed by a newline before the section name.
		assertTrue(page.contains("value=\"" + l + "\">\nMGR2-L") && page.contains("<option value=\"MGR2\" selected>"));
		assertEquals(1, Portal.find(StudentSubject.class, "MGR2-B-MGR2").getClassroomSections().size());
		// removeStudents names StudentSubject ids in studentClassroomIds. Afterwards A's enrolment
		// holds no classroom section.
		page = p.post(M + "?command=removeStudents&subjectId=MGR2&studentClassroomId=" + l, "studentClassroomIds", "MGR2-A-MGR2");
		assertTrue(!page.contains("Name of MGR2-A") && page.contains("Name of MGR2-B"));
		assertTrue(Portal.find(StudentSubject.class, "MGR2-A-MGR2").getClassroomSections().isEmpty());
		// addToClassroom puts A back into the lecture section, which the following listing
		// confirms.
		p.post(M + "?command=addToClassroom&selectClassroomSectionId=" + l, "studentSubjectIds", "MGR2-A-MGR2");
		assertTrue(p.post(M + "?command=listStudentsInClassrooms&subjectId=MGR2", "studentClassroomId", l).contains("Name of MGR2-A"));

		// These name/value pairs are reused as the form for every group command below.
		String[] ids = { "subjectId", "MGR2", "classroomSectionId", l };
		page = p.post(M + "?command=getGroups", ids);
		assertTrue(page.contains("value=\"MGR2-A\"") && page.contains("value=\"MGR2-B\"") && page.contains("<option value=\"MGR2\" selected>"));
		// allStudentIds takes matric numbers here, not StudentSubject ids, and groupNumber sets
		// the group to 2.
		page = p.post(M + "?command=addStudentsToGroup&groupNumber=2&allStudentIds=MGR2-A", ids);
		assertTrue(page.contains("Group 2") && page.contains("Name of MGR2-A"));
		// A single group row is expected for the section, so the first element is the one A was
		// put in.
		List groups = Portal.query("select g from StudentClassroomGroup g where g.classroomSection.id = :l", "l", l);
		assertEquals(2, ((StudentClassroomGroup) groups.get(0)).getGroupNumber());
		page = p.post(M + "?command=getRemainingStudents", ids);
		assertTrue(!page.contains("Name of MGR2-A") && page.contains("Name of MGR2-B"));
		assertTrue(p.post(M + "?command=listStudentsInClassrooms&subjectId=MGR2", "studentClassroomId", l).contains("MGR2-A</td><td>Name of MGR2-A</td><td>2</td>"));
		// groupStudentIds takes the StudentClassroomGroup id, not a student id. After removal, no
		// group rows remain for the section.
		page = p.post(M + "?command=removeStudentsInGroup&removeGroupNumber=2&groupStudentIds=" + ((StudentClassroomGroup) groups.get(0)).getId(), ids);
		assertTrue(!page.contains("Name of MGR2-A"));
		assertTrue(Portal.query("select g from StudentClassroomGroup g where g.classroomSection.id = :l", "l", l).isEmpty());
	}
}
