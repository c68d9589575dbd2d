package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class SetupClassroomGroupModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupModule";

	@Test
	public void offersAGroupFormForAProgramme() throws Exception {
		SetupClassroomGroupFacultyModule2Test.program("P-cg1", null);
		Portal p = new Portal("cgroup1", "admin");
		assertTrue(p.get(M).contains("programId=P-cg1"));
		assertTrue(p.get(M + "?command=addClassroomGroup&programId=P-cg1").contains("group of Programme P-cg1"));
		String page = p.post(M, "command", "saveClassroomGroup", "programId", "P-cg1", "groupName", "G1", "studyModeType", "FT", "groupSize", "20");
		assertTrue(page.contains("programId=P-cg1"));
	}
}
