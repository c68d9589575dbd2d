/*
 * Walks the predefined activity screens for the admin's campus. They go from faculty to its
 * subjects, then to a subject's activities, where one is added and then deleted. An activity saved
 * for another campus, with frequency 9, must never be shown.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.PreDefineActivity;

public class PreDefineSubjectActivityModuleTest {
	private static final String M = "/c/educate.timetabling.module.PreDefineSubjectActivityModule";

	@Test
	public void browsesAddsAndDeletesActivitiesOfTheUsersCampus() throws Exception {
		Campus campus = Portal.campusFor("predef1");
		AIMDepartment dept = new AIMDepartment();
		dept.setId("DEPT-PD1");
		dept.setName("Computing PD1");
		Subject subject = new Subject();
		subject.setId("SUB-PD1");
		subject.setCode("CSC-PD1");
		subject.setDepartment(dept);
		ClassroomType type = new ClassroomType();
		ClassroomSection section = new ClassroomSection();
		section.setName("Lecture PD1");
		section.setClassroomType(type);
		StudyMode mode = new StudyMode();
		mode.setCode("FT-PD1");
		// Its frequency of 9 is the marker: no page may contain a "<td>9</td>" cell.
		PreDefineActivity elsewhere = new PreDefineActivity();
		elsewhere.setCampus(Portal.campusFor("predef2"));
		elsewhere.setSubject(subject);
		elsewhere.setSection(section);
		elsewhere.setStudyMode(mode);
		elsewhere.setFrequency(9);
		Portal.save(dept, subject, type, section, mode, elsewhere);
		Portal p = new Portal("predef1", "admin");
		assertTrue(p.get(M).contains("facultyId=DEPT-PD1\">Computing PD1"));
		assertTrue(p.get(M + "?command=listSubjects&facultyId=DEPT-PD1").contains("subjectId=SUB-PD1\">CSC-PD1"));
		String page = p.get(M + "?command=listActivities&subjectId=SUB-PD1");
		// The section saved above is offered as a choice in the add form.
		assertTrue(page.contains("<option value=\"" + section.getId() + "\">Lecture PD1") && !page.contains("<td>9</td>"));
		// The new row shows study mode, scheduleType 1, section name and frequency 2 in that
		// order.
		page = p.post(M, "command", "addActivity", "subjectId", "SUB-PD1", "sectionId", section.getId(), "studyModeId", mode.getId(), "scheduleType", "1", "frequency", "2");
		assertTrue(page.contains("<td>FT-PD1</td><td>1</td><td>Lecture PD1</td><td>2</td>") && !page.contains("<td>9</td>"));
		// The campus has no other activities, so the first result is the one just added.
		PreDefineActivity a = (PreDefineActivity) Portal.query("select a from PreDefineActivity a where a.campus.id = :c", "c", campus.getId()).get(0);
		assertEquals(2, a.getFrequency());
		assertEquals(section.getId(), a.getSection().getId());
		// The delete answers with the refreshed list, which must no longer show the row; the
		// lookup after it confirms the row is gone from the database.
		assertTrue(!p.get(M + "?command=deleteActivity&activityId=" + a.getId() + "&subjectId=SUB-PD1").contains("<td>FT-PD1</td>"));
		assertNull(Portal.find(PreDefineActivity.class, a.getId()));
	}
}
