/*
 * Exercises the module that moves a subject's students into and out of a classroom section,
 * checking both the page and the section links stored on each student-subject row. The steps run
 * in order on shared rows: add all, remove one, list the remaining candidates, add that one back,
 * then remove all. Each step depends on the state the previous one left.
 */
package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;

public class AddStudentInClassroomModuleTest {
	private static final String M = "/c/educate.timetabling.module.AddStudentInClassroomModule";

	/**
	 * Section ids linked to one student-subject row, whose id has the form matric-subject, as in
	 * ASC1-B-ASC1.
	 */
	static List sections(String studentSubjectId) {
		return Portal.query("select cs.id from StudentSubject ss join ss.classroomSections cs where ss.id = :id", "id", studentSubjectId);
	}

	@Test
	public void putsStudentsOfASubjectInASectionAndTakesThemOut() throws Exception {
		Portal.campusFor("addstu1");
		Subject subject = subject("ASC1");
		ClassroomSection section = section("ASC1-L");
		enrol("ASC1-A", subject);
		enrol("ASC1-B", subject);
		Portal p = new Portal("addstu1", "admin");
		String page = p.get(M);
		assertTrue(page.contains(">ASC1 Subject ASC1</option>") && page.contains("ASC1-L</option>"));
		// Every command posts the same subject and section pair; any extra ids go in the query
		// string.
		String[] ids = { "subjectId", subject.getId(), "classroomSectionId", section.getId() };
		page = p.post(M + "?command=addStudentInClassroom", ids);
		assertTrue(page.contains("Name of ASC1-A") && page.contains("Name of ASC1-B"));
		assertEquals(List.of(section.getId()), sections("ASC1-B-ASC1"));

		page = p.post(M + "?command=removeSelectedStudents&studentSubjectIds=ASC1-A-ASC1", ids);
		assertTrue(!page.contains("Name of ASC1-A") && page.contains("Name of ASC1-B"));
		assertTrue(sections("ASC1-A-ASC1").isEmpty());
		page = p.post(M + "?command=listStudents", ids);
		// Only students not yet in the section are offered: A with a checkbox value, B not at all.
		assertTrue(page.contains("value=\"ASC1-A-ASC1\"") && !page.contains("Name of ASC1-B"));
		page = p.post(M + "?command=addSelectedStudents&ids=ASC1-A-ASC1", ids);
		assertTrue(page.contains("Name of ASC1-A") && page.contains("Name of ASC1-B"));
		// Adding A back gives exactly one link, not two.
		assertEquals(1, sections("ASC1-A-ASC1").size());

		page = p.post(M + "?command=removeAllStudents", ids);
		assertTrue(!page.contains("Name of ASC1-A") && !page.contains("Name of ASC1-B"));
		assertTrue(sections("ASC1-A-ASC1").isEmpty() && sections("ASC1-B-ASC1").isEmpty());
	}
}
