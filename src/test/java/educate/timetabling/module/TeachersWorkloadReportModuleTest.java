/*
 * Tests the teachers workload report and its PDFs. Classes are built with the attendance test's
 * teach helper, and each class carries ClassTeacher shares whose weightage scales its slot hours.
 * workload seeds a campus where Alpha has WL101 today, shared half with Beta; WL202 tomorrow at
 * slot 2; and WL303 thirty days on, outside the report ranges. The tests post report commands,
 * read the HTML, then download PDFs through a uid or link taken from that HTML and compare the
 * extracted text. A last test checks week lookup from activity sessions.
 */
package educate.timetabling.module;

import static educate.timetabling.module.TeacherAttendanceReportModuleTest.campus2;
import static educate.timetabling.module.TeacherAttendanceReportModuleTest.day;
import static educate.timetabling.module.TeacherAttendanceReportModuleTest.teach;
import static educate.timetabling.module.TeacherAttendanceReportModuleTest.teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import educate.Portal;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.LearningActivityType;

public class TeachersWorkloadReportModuleTest {
	private static final String M = "/c/educate.timetabling.module.TeachersWorkloadReportModule";

	/**
	 * Reads page 1 of the PDF and removes all whitespace. Expected strings are therefore written
	 * run together, for example WlAlphatwl1901h30m.
	 */
	static String pdf(byte[] pdf) throws Exception {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).replaceAll("\\s+", "");
	}

	static ClassTeacher share(Teacher t, double weightage) {
		ClassTeacher ct = new ClassTeacher();
		ct.setTeacher(t);
		ct.setWeightage(weightage);
		return ct;
	}

	/** A campus whose teacher Alpha (department WlDept) has a half-shared lecture today and a lab tomorrow, and Beta a lecture. */
	static Teacher[] workload(String login) {
		// The campus has slot times for columns 1 and 2 only.
		Campus campus = campus2(login);
		AIMDepartment dept = new AIMDepartment();
		dept.setId("dept-" + login);
		dept.setName("WlDept " + login);
		// Alpha is built directly so its faculty can be the department. dept is saved before alpha
		// in the same call.
		Teacher alpha = new Teacher();
		alpha.setName("Wl Alpha " + login);
		alpha.setFaculty(dept);
		Teacher beta = teacher("Wl Beta " + login, null);
		LearningActivityType lecture = new LearningActivityType();
		lecture.setName("WlLecture");
		ClassroomType type = new ClassroomType();
		type.setName("WlType");
		type.setSlotCount(1);
		type.setLearningActivityType(lecture);
		Portal.save(dept, alpha, lecture, type);
		// Each teacher has a 0.5 share of this one-hour class, giving Alpha 30 m and Beta 30 m.
		// Adding WL202's 1 h gives Alpha 1 h 30 m.
		teach(campus, alpha, null, type, "WL101", 0, 1, 0, share(alpha, 0.5), share(beta, 0.5));
		teach(campus, alpha, null, type, "WL202", 1, 2, 0, share(alpha, 1));
		// Day 30 lies outside day(-1) to day(2), so WL303 never counts.
		teach(campus, alpha, null, type, "WL303", 30, 1, 0, share(alpha, 1));
		return new Teacher[] { alpha, beta };
	}

	@Test
	public void reportsTheWeightedWorkloadOfTheCampusTeachersAndPrintsIt() throws Exception {
		Teacher[] t = workload("twl1");
		DeliveryPeriod dp = new DeliveryPeriod();
		dp.setId("dp-twl1");
		dp.setDELIVERYPERIODDESC("Semester WL");
		dp.setDELIVERYPERIODSTARTDATE(ClassroomScheduleModuleTest.days(-1));
		dp.setDELIVERYPERIODENDDATE(ClassroomScheduleModuleTest.days(2));
		Portal.save(dp);
		Portal p = new Portal("twl1", "admin");
		assertTrue(p.get(M).contains("<option value=\"dp-twl1\"> Semester WL</option>"));
		// Choosing the delivery period is expected to fill date1 and date2 with its start and end
		// days.
		String page = p.post(M, "command", "getDeliveryPeriod", "deliveryPeriodId", "dp-twl1");
		assertTrue(page.contains("name=\"date1\" value=\"" + day(-1) + "\"") && page.contains("name=\"date2\" value=\"" + day(2) + "\""));
		page = p.post(M, "command", "getReport", "deliveryPeriodId", "dp-twl1", "date1", day(-1), "date2", day(2), "departmentId", "", "teacherId", "");
		assertTrue(page.contains("<td>Wl Alpha twl1</td>") && page.contains("<td>1 h 30 m </td>"));
		assertTrue(page.contains("<td>Wl Beta twl1</td>") && page.contains("<td>30 m </td>"));
		// The greedy (?s).* keeps only the word characters after the last uid= on the page. If the
		// page had no uid=, the page would be left unchanged.
		String uid = page.replaceAll("(?s).*uid=(\\w+).*", "$1");
		String text = pdf(p.download("/c/educate.timetabling.module.TeachersWorkloadReportPDFModule?uid=" + uid + "&deliveryPeriodId=dp-twl1&departmentId=&date1=" + day(-1) + "&date2=" + day(2)));
		// In the PDF text, Alpha's row reads 90 minutes and then 1h30m, and Beta's reads 30 and
		// then 30m.
		assertTrue(text, text.contains("SemesterWL") && text.contains("WlAlphatwl1901h30m") && text.contains("WlBetatwl13030m"));
		// Beta has no faculty, so filtering by Alpha's department leaves only Alpha.
		page = p.post(M, "command", "getReport", "date1", day(-1), "date2", day(2), "departmentId", "dept-twl1", "teacherId", "");
		assertTrue(page.contains("Wl Alpha twl1") && !page.contains("Wl Beta"));
		List<?> rows = Portal.query("select a from TeacherAttendance a where a.teacher.id = :t", "t", t[0].getId());
		// Two rows are expected, matching Alpha's two classes inside the range.
		assertEquals(2, rows.size());
	}

	@Test
	public void showsATeachersWorkloadDetailAndItsAttendancePdf() throws Exception {
		Teacher alpha = workload("twl2")[0];
		Portal p = new Portal("twl2", "admin");
		// The name search is expected to match regardless of case.
		assertTrue(p.post(M, "command", "findTeacherByName", "findName", "alpha TWL2").contains("value=\"" + alpha.getId() + "\"> Wl Alpha twl2"));
		String page = p.post(M, "command", "getWorkloadDetail", "teacherId2", alpha.getId(), "date1", day(-1), "date2", day(2));
		// A 0.5 share of a one-hour slot shows as 30 m. The HTML names the learning activity type,
		// WlLecture.
		assertTrue(page.contains("<td>08:00 AM</td><td>09:00 AM</td><td>WL101</td><td>WlLecture</td><td>0.5</td><td>30 m </td>"));
		assertTrue(page.contains("<td>09:00 AM</td><td>10:00 AM</td><td>WL202</td><td>WlLecture</td><td>1.0</td><td>1 h </td>"));
		assertTrue(page.contains("Total: 1 h 30 m") && !page.contains("WL303"));
		// Keeps the first href to the attendance PDF module. The greedy prefix and suffix make the
		// whole page collapse to that link.
		String link = page.replaceAll("(?s).*href=\"(educate.timetabling.module.TeacherAttendanceReportPDFModule[^\"]*)\".*", "$1");
		String text = pdf(p.download("/c/" + link));
		// The PDF rows name the classroom type, WlType, where the HTML showed the activity type.
		assertTrue(text, text.contains("WlAlphatwl2") && text.contains("WL101WlType0.530m") && text.contains("WL202WlType1.01h") && !text.contains("WL303"));
	}

	@Test
	public void leavesOutAClassAtASlotWithNoTimeAndShowsNoEndForOneRunningPastTheTimes() throws Exception {
		Campus campus = campus2("twl4");
		Teacher t = teacher("Wl Gamma twl4", null);
		LearningActivityType lab = new LearningActivityType();
		lab.setName("WlLab");
		ClassroomType type = new ClassroomType();
		// The type has no name and spans two slots.
		type.setSlotCount(2);
		type.setLearningActivityType(lab);
		Portal.save(lab, type);
		// WL404 starts at slot 2 and, with two slots, runs into column 3. Column 3 has no slot
		// time, so no end time is expected while the total still counts 2 h.
		teach(campus, t, null, type, "WL404", 0, 2, 1, share(t, 1));
		// WL505 sits at column 3, which has no slot time, and is expected to be left out of both
		// the page and the PDF.
		teach(campus, t, null, type, "WL505", 0, 3, 0, share(t, 1));
		Portal p = new Portal("twl4", "admin");
		String page = p.post(M, "command", "getWorkloadDetail", "teacherId2", t.getId(), "date1", day(0), "date2", day(0));
		assertTrue(page, page.contains("<td>09:00 AM</td><td></td><td>WL404</td>") && page.contains("Total: 2 h") && !page.contains("WL505"));
		String text = pdf(p.download("/c/" + page.replaceAll("(?s).*href=\"(educate.timetabling.module.TeacherAttendanceReportPDFModule[^\"]*)\".*", "$1")));
		assertTrue(text, text.contains("WL404") && !text.contains("WL505"));
	}

	@Test
	public void findsTheWeeksOfActivitySessionsAndTheDatesOfAWeek() throws Exception {
		workload("twl3");
		// This is the same earliest session that teach puts its slot weeks in.
		Session session = (Session) Portal.query("select s from Session s where s.pathNo = 10000 order by s.startDate").get(0);
		ActivitySession a = new ActivitySession();
		a.setCode("WLACT");
		a.setSession(session);
		// Takes the timetable campus linked to the login through UserCampus.
		a.setCampus((Campus) Portal.query("select uc.campus from UserCampus uc where uc.userId = 'twl3'").get(0));
		ActivitySessionDate d = new ActivitySessionDate();
		d.setActivitySession(a);
		d.setStartDate(ClassroomScheduleModuleTest.days(0));
		d.setEndDate(ClassroomScheduleModuleTest.days(14));
		a.getDates().add(d);
		Portal.save(a);
		Portal p = new Portal("twl3", "admin");
		String page = p.get(M + "?command=getActivitySessions");
		// The week link may carry any week number, so the pattern accepts any digits there.
		assertTrue(page.matches("(?s).*<td>WLACT </td><td>" + day(0) + "</td><td>" + day(14) + "</td><td><a href=\"\\?command=getWeekNumber&weekNumber=\\d+&.*"));
		// teach puts every slot in week 7. The expected range runs from day 0 to day 30, the
		// earliest and latest of those slot dates.
		page = p.post(M, "command", "getWeekNumber", "deliveryPeriod_Id", "", "weekNumber", "7");
		assertTrue(page.contains("Week 7: " + day(0) + " - " + day(30)));
		assertTrue(page.contains("name=\"date1\" value=\"" + day(0) + "\"") && page.contains("name=\"date2\" value=\"" + day(30) + "\""));
		// No slots are in week 8, so no date fields are expected.
		assertFalse(p.post(M, "command", "getWeekNumber", "weekNumber", "8").contains("name=\"date1\""));
	}
}
