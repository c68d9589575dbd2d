/*
 * Checks the examination docket screens for admins and students, along with the PDF that has the
 * same rows. A docket lists only the exam classes of sections the student is in, and a student who
 * asks for another matric number gets their own docket instead. A student outside any session, or
 * an unknown matric number, still gets a page answered with 200, but with no classes. The fixtures
 * come from the campus, student, course and clazz helpers of ClassroomScheduleModuleTest.
 */
package educate.timetabling.module;

import static educate.timetabling.module.ClassroomScheduleModuleTest.campus;
import static educate.timetabling.module.ClassroomScheduleModuleTest.clazz;
import static educate.timetabling.module.ClassroomScheduleModuleTest.course;
import static educate.timetabling.module.ClassroomScheduleModuleTest.student;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.enrollment.entity.StudentStatus;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Room;

public class ExaminationDocketModuleTest {
	/**
	 * Prefix that "Module", "StudentModule" or "PDFModule" is appended to, giving the admin,
	 * student and PDF variants.
	 */
	private static final String M = "/c/educate.timetabling.module.ExaminationDocket";

	@Test
	public void listsTheExamsOfTheStudentsOwnSectionsOnly() throws Exception {
		Campus campus = campus("docket1");
		StudentStatus st = student("EX1", -30, 30);
		Classroom exam = course(campus, "EXA1", true, 3, st, "09:00:00", "11:00:00");
		// A second class of the same subject and classroom type, but in a section and room of its
		// own; it must not appear in EX1's docket.
		Classroom other = new Classroom();
		other.setSubject(exam.getSubject());
		other.setClassroomSection(new ClassroomSection());
		other.getClassroomSection().setClassroomType(exam.getClassroomSection().getClassroomType());
		other.setRoom(new Room());
		other.getRoom().setName("Hall B");
		Portal.save(other.getClassroomSection(), other.getRoom());
		clazz(campus, other, 4, "14:00:00", "16:00:00");
		// This course is passed false, so it must stay off the docket as well.
		course(campus, "EXL1", false, 3, st, "09:00:00", "10:00:00");
		Portal p = new Portal("docket1", "admin");
		// The admin screen first asks for a matric number.
		assertTrue(p.get(M + "Module").contains("name=\"matricNo\""));
		String page = p.post(M + "Module", "command", "getExaminationDocket", "matricNo", "EX1");
		assertTrue(page.contains("Examination docket of EX1 Name of EX1"));
		assertTrue(page.contains("<td>09:00 AM</td><td>11:00 AM</td><td>EXA1 </td><td>Room EXA1</td>"));
		assertFalse(page.contains("Hall B") || page.contains("EXL1"));
	}

	@Test
	public void aStudentSeesAndPrintsOwnDocket() throws Exception {
		Campus campus = campus("EX2");
		course(campus, "EXB2", true, 5, student("EX2", -30, 30), "08:30:00", "10:30:00");
		Portal p = new Portal("EX2", "student");
		// The student screen has no matric field; it links straight to the student's own docket
		// command.
		assertTrue(p.get(M + "StudentModule").contains("command=getStudentExaminationDocket"));
		String page = p.get(M + "StudentModule?command=getStudentExaminationDocket");
		assertTrue(page.contains("Examination docket of EX2") && page.contains("<td>08:30 AM</td><td>10:30 AM</td><td>EXB2 </td>"));
		page = p.get(M + "PDFModule?matricNo=EX2");
		assertTrue(page.contains("EX2 Name of EX2") && page.contains("<td>08:30 AM</td><td>10:30 AM</td><td>EXB2 </td>"));
	}

	@Test
	public void aStudentAskingForAnotherStudentsDocketGetsOwn() throws Exception {
		Campus campus = campus("EX4");
		course(campus, "EXD4", true, 5, student("EX4", -30, 30), "08:30:00", "10:30:00");
		course(campus, "EXE5", true, 5, student("EX5", -30, 30), "08:30:00", "10:30:00");
		// The student posts EX5's matric number, but the page must still show EX4's docket only.
		String page = new Portal("EX4", "student").post(M + "StudentModule", "command", "getExaminationDocket", "matricNo", "EX5");
		assertTrue(page.contains("Examination docket of EX4") && page.contains("EXD4") && !page.contains("EXE5"));
	}

	@Test
	public void aStudentOutsideAnySessionOrAnUnknownOneHasAnEmptyDocket() throws Exception {
		Campus campus = campus("docket3");
		// Negative offsets place this student and class before the present; the test expects the
		// docket to come back empty.
		course(campus, "EXC3", true, -50, student("EX3", -60, -40), "09:00:00", "11:00:00");
		Portal p = new Portal("docket3", "admin");
		String page = p.post(M + "Module", "command", "getExaminationDocket", "matricNo", "EX3");
		assertTrue(page.startsWith("200") && page.contains("Examination docket of EX3"));
		assertFalse(page.contains("EXC3"));
		// For an unknown matric number, both the matric number and the name in the heading are
		// empty.
		assertTrue(p.post(M + "Module", "command", "getExaminationDocket", "matricNo", "NO-EX3").startsWith("200\n<html><body>\n<h1>Examination docket of  </h1>"));
		assertTrue(p.get(M + "PDFModule?matricNo=NO-EX3").startsWith("200"));
	}
}
