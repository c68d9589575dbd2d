/*
 * Tests class attendance for admins and teachers, building its data with static helpers from
 * StudentRows. The first test goes from the class list to one class's students, saves an
 * attendance code, and checks it in storage, in the form and in an exported spreadsheet. It then
 * overwrites that code. The second test checks that the teacher view shows only classes the user
 * teaches or co-teaches, while the admin view shows the others too.
 */
package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.StudentAttendance;

public class StudentClassroomAttendanceModuleTest {
	private static final String M = "/c/educate.timetabling.module.ClassroomAttendanceListModule";

	/**
	 * Returns the raw list of one classroom's attendance records. Callers cast its elements to
	 * StudentAttendance.
	 */
	static List attendance(Classroom c) {
		return Portal.query("select a from StudentAttendance a where a.classroom.id = :c", "c", c.getId());
	}

	@Test
	public void listsClassesAndTheirStudentsAndTakesAttendance() throws Exception {
		Campus campus = Portal.campusFor("sca1");
		Subject subject = subject("SCA1");
		ClassroomSection lecture = section("SCA1-L");
		enrol("SCA1-A", lecture, subject);
		enrol("SCA1-B", lecture, subject);
		// SCA1-C is enrolled without the lecture section, so it must be left out of this
		// classroom's student list.
		enrol("SCA1-C", subject);
		Classroom c = place(campus, subject, lecture, midMonth(), null);
		Portal p = new Portal("sca1", "admin");
		String list = "?command=listStudents&classroomId=" + c.getId() + "&sessionId=" + current().getId();
		// The class list links to the student list with its ampersands HTML-escaped as &amp;.
		assertTrue(p.get(M).contains(list.replace("&", "&amp;")));
		String page = p.get(M + list);
		assertTrue(page.contains("Name of SCA1-A") && page.contains("Name of SCA1-B") && !page.contains("SCA1-C"));

		// The form field name is attendance_ followed by the student id, and value 2 is stored as
		// the integer 2.
		p.post(M, "command", "saveAttendance", "classroomId", c.getId(), "studentId", "SCA1-A", "attendance_SCA1-A", "2");
		assertEquals(2, ((StudentAttendance) attendance(c).get(0)).getAttendance());
		assertTrue(p.get(M + list).contains("<option value=\"2\" selected>"));
		// The export request carries no classroom id, yet its rows are this classroom's students,
		// so it depends on the requests this Portal made before it.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(p.download("/s/educate.timetabling.module.ClassroomStudentListServlet"))).getSheetAt(0);
		assertEquals("Attendance", sheet.getRow(0).getCell(2).getStringCellValue());
		// Row 0 is the header. Row 1 is SCA1-A, whose saved code 2 is shown as Absent.
		assertEquals("SCA1-A Name of SCA1-A Absent", sheet.getRow(1).getCell(0) + " " + sheet.getRow(1).getCell(1) + " " + sheet.getRow(1).getCell(2));
		// The next student has nothing saved and reads Present.
		assertEquals("Present", sheet.getRow(2).getCell(2).getStringCellValue());

		// Saving 0 for the same student updates the existing record instead of adding a second
		// one.
		p.post(M, "command", "saveAttendance", "classroomId", c.getId(), "studentId", "SCA1-A", "attendance_SCA1-A", "0");
		assertEquals(1, attendance(c).size());
		assertEquals(0, ((StudentAttendance) attendance(c).get(0)).getAttendance());
	}

	@Test
	public void aTeacherSeesOnlyTheClassesTheyTeachOrCoTeach() throws Exception {
		Campus campus = Portal.campusFor("sca2");
		Teacher me = new Teacher(), other = new Teacher();
		me.setUserId("sca2");
		Portal.save(me, other);
		ClassroomSection lecture = section("SCA2-L");
		Classroom mine = place(campus, subject("SCA2A"), lecture, midMonth(), me);
		place(campus, subject("SCA2B"), lecture, midMonth(), other);
		// coTaught reuses mine's slot and names me only as a co-teacher, so seeing SCA2C proves
		// that co-teaching counts.
		Classroom coTaught = new Classroom();
		coTaught.setSubject(subject("SCA2C"));
		coTaught.setSlot(mine.getSlot());
		coTaught.setTeacher(other);
		coTaught.getCoTeachers().add(me);
		Portal.save(coTaught);
		String page = new Portal("sca2", "teacher").get("/c/educate.timetabling.module.StudentClassroomAttendanceByTeacherModule");
		assertTrue(page.contains("Subject SCA2A") && page.contains("Subject SCA2C") && !page.contains("Subject SCA2B"));
		// The admin list is not limited by teacher, so it does show SCA2B.
		assertTrue(new Portal("sca2", "admin").get(M).contains("Subject SCA2B"));
	}
}
