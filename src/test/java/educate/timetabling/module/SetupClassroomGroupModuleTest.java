/*
 * Checks that the classroom-group module lists a programme, offers an add form for it with the
 * study modes as options, and saves a ClassroomGroupFaculty from the posted form. The assertions
 * pin how the stored group takes its values from the form, the programme and the user's campus.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;

public class SetupClassroomGroupModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupModule";

	@Test
	public void savesAGroupOfAProgramme() throws Exception {
		Campus campus = Portal.campusFor("cgroup1");
		AIMDepartment department = new AIMDepartment();
		department.setId("D-cg1");
		StudyMode mode = new StudyMode();
		mode.setCode("FT-cg1");
		Portal.save(department, mode);
		// Reuses the static program helper of SetupClassroomGroupFacultyModule2Test to create
		// programme P-cg1 under department D-cg1.
		SetupClassroomGroupFacultyModule2Test.program("P-cg1", department);
		Portal p = new Portal("cgroup1", "admin");
		assertTrue(p.get(M).contains("programId=P-cg1"));
		String page = p.get(M + "?command=addClassroomGroup&programId=P-cg1");
		assertTrue(page.contains("group of Programme P-cg1") && page.contains("<option value=\"" + mode.getId() + "\">FT-cg1"));
		// studyModeType carries the study mode id, and groupSize is sent as the text 20 and read
		// back as a number.
		page = p.post(M, "command", "saveClassroomGroup", "programId", "P-cg1", "groupName", "G1-cg1", "studyModeType", mode.getId(), "groupSize", "20");
		assertTrue(page.contains("programId=P-cg1"));
		ClassroomGroupFaculty g = (ClassroomGroupFaculty) Portal.query("select g from ClassroomGroupFaculty g where g.program.id = 'P-cg1'").get(0);
		// The posted groupName G1-cg1 becomes both code and name, the department is the
		// programme's D-cg1, and the campus is the one Portal.campusFor gave for the login.
		assertEquals("G1-cg1 G1-cg1 D-cg1 " + mode.getId() + " 20 " + campus.getId(),
				g.getCode() + " " + g.getName() + " " + g.getDepartment().getId() + " " + g.getStudyMode().getId() + " " + g.getSize() + " " + g.getCampus().getId());
	}
}
