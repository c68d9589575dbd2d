/*
 * Drives the parent view module through a parent's login. A child with classes, a programme, a
 * period, a parent and a final result are stored, and the child's student and status rows are then
 * linked to them in one transaction. The test checks the children list, the transcript and the
 * monthly attendance pages. It then checks that a student who is not among the parent's children
 * is refused on both the transcript and attendance commands.
 */
package educate.parent.module;

import static educate.timetabling.module.StudentRows.month;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import educate.Portal;
import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.parent.entity.Parent;
import educate.sis.struct.entity.FinalResult;
import educate.sis.struct.entity.Period;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import educate.timetabling.module.StudentRows;

public class ParentStudentViewModuleTest {
	private static final String M = "/c/educate.parent.module.ParentStudentViewModule";

	@Test
	public void showsAParentTheirChildrenTheirResultsAndAttendanceAndNoOtherStudents() throws Exception {
		Student child = StudentRows.withClasses("PSV1", Portal.campusFor("psv1@mail"));
		Session now = StudentRows.current();
		Program program = new Program();
		program.setId("PSV1");
		program.setName("Diploma PSV1");
		program.setLevel(new educate.sis.struct.entity.Level());
		Period period = new Period();
		period.setId("PSV1");
		period.setName("Year 1");
		Parent parent = new Parent();
		parent.setId("PSV1");
		parent.setEmail("psv1@mail");
		// The parent's email is the same string as the portal login used below and the campus
		// login given to withClasses.
		parent.getStudents().add(child);
		FinalResult result = new FinalResult();
		result.setId("PSV1");
		result.setStudent(child);
		result.setSession(now);
		Portal.save(program, period, parent, result);
		// The stored student and status rows are looked up by id and linked inside begin and
		// commit, so the links are written before the portal's requests read them.
		DbPersistence db = new DbPersistence();
		db.begin();
		db.find(Student.class, "PSV1").setProgram(db.find(Program.class, "PSV1"));
		db.find(Student.class, "PSV1").setIntake(db.find(Session.class, now.getId()));
		db.find(StudentStatus.class, "PSV1").setPeriod(db.find(Period.class, "PSV1"));
		db.commit();

		Portal p = new Portal("psv1@mail", "parent");
		String page = p.get(M);
		// Expected row: matric, name, programme, period, intake session name, current session name
		// followed by a space, and a last cell of .00.
		assertTrue(page.contains("<td>PSV1</td><td>Name of PSV1</td><td>Diploma PSV1</td><td>Year 1</td><td>" + now.getName() + "</td><td>" + now.getName() + " </td><td>.00</td>"));
		page = p.get(M + "?command=getExamTranscript&studentId=PSV1");
		assertTrue(page.contains("Current session: " + now.getName()) && page.contains("<td>" + now.getName() + "</td>"));
		assertTrue(p.get(M + "?command=getAttendanceView&matricNo=PSV1").contains("name=\"matricNo\" value=\"PSV1\""));
		page = p.post(M + "?command=getAttendance&matricNo=PSV1", "month", month(Calendar.MONTH), "year", month(Calendar.YEAR));
		// withClasses leaves this month with one absent and one present class, as the counts show.
		assertTrue(page.contains("Subject PSV11</td><td>PSV1-L</td><td>Absent") && page.contains("Present: 1, absent: 1"));

		// PSV1X is enrolled but never added to the parent's students, so its transcript falls back
		// to the children list and its attendance to the unknown-student message.
		StudentRows.enrol("PSV1X");
		assertTrue(p.get(M + "?command=getExamTranscript&studentId=PSV1X").contains("Children of psv1@mail"));
		page = p.post(M + "?command=getAttendance&matricNo=PSV1X", "month", month(Calendar.MONTH), "year", month(Calendar.YEAR));
		assertTrue(page.contains("No student has that matric number."));
	}
}
