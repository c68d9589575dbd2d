package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Level;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomTemplateGroup;

public class SetupClassroomGroupFacultyModule2Test {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupFacultyModule2";

	static Program program(String id, AIMDepartment department) {
		Program p = new Program();
		p.setId(id);
		p.setName("Programme " + id);
		p.setDepartment(department);
		p.setLevel(new Level());
		Portal.save(p);
		return p;
	}

	static ClassroomGroupFaculty group(String code, Campus campus, AIMDepartment department, Program program) {
		ClassroomGroupFaculty g = new ClassroomGroupFaculty();
		g.setCode(code);
		g.setName(code);
		g.setCampus(campus);
		g.setDepartment(department);
		g.setProgram(program);
		Portal.save(g);
		return g;
	}

	static AIMDepartment department(String id) {
		return SetupTeacherModuleTest.department(id);
	}

	@Test
	public void showsTheGroupsOfADepartmentAndProgrammeOnTheUsersCampus() throws Exception {
		Campus mine = Portal.campusFor("gfaculty21");
		AIMDepartment d = department("D-gf21");
		Program prog = program("P-gf21", d), other = program("P-gf21b", d);
		group("MINE-gf21", mine, d, prog);
		group("OTHERPROG-gf21", mine, d, other);
		group("OTHERCAMPUS-gf21", Portal.campusFor("gfaculty21b"), d, prog);
		Portal p = new Portal("gfaculty21", "admin");
		assertTrue(p.get(M).contains("departmentId=D-gf21"));
		assertTrue(p.get(M + "?command=listPrograms&departmentId=D-gf21").contains("programId=P-gf21b"));
		String page = p.get(M + "?command=getGroups&departmentId=D-gf21&programId=P-gf21");
		assertTrue(page.contains("MINE-gf21") && !page.contains("OTHERPROG") && !page.contains("OTHERCAMPUS"));
	}

	@Test
	public void createsGroupsOfTheSizeAskedSkippingTakenNames() throws Exception {
		Campus mine = Portal.campusFor("gfaculty22");
		AIMDepartment d = department("D-gf22");
		Program prog = program("P-gf22", d);
		group("CS22A", mine, d, prog);
		StudyMode mode = new StudyMode();
		Portal.save(mode);
		Portal p = new Portal("gfaculty22", "admin");
		String page = p.post(M, "command", "createGroups", "departmentId", "D-gf22", "programId", "P-gf22", "firstTimer", "0", "repeater", "1",
				"studyModeId", mode.getId(), "groupNamePrefix", "CS22", "totalStudents", "95", "numberPerGroup", "30");
		assertTrue(page.contains("value=\"CS22E\""));
		List<ClassroomGroupFaculty> made = Portal.query("select g from ClassroomGroupFaculty g where g.program.id = 'P-gf22' and g.size > 0 order by g.code");
		String sizes = "";
		for (ClassroomGroupFaculty g : made) {
			sizes += g.getCode() + ":" + g.getSize() + (g.getFirstTimer() ? "f" : "") + (g.getRepeater() ? "r " : " ");
		}
		assertEquals("CS22B:30r CS22C:30r CS22D:30r CS22E:5r ", sizes);
	}

	@Test
	public void updatesAndDeletesGroupsKeepingTheListToTheProgramme() throws Exception {
		Campus mine = Portal.campusFor("gfaculty23");
		AIMDepartment d = department("D-gf23");
		Program prog = program("P-gf23", d);
		ClassroomGroupFaculty used = group("USED-gf23", mine, d, prog), free = group("FREE-gf23", mine, d, prog);
		group("OTHERPROG-gf23", mine, d, program("P-gf23b", d));
		ClassroomTemplateGroup classGroup = new ClassroomTemplateGroup();
		classGroup.getFacultyGroups().add(used);
		Portal.save(classGroup);
		Portal p = new Portal("gfaculty23", "admin");
		String id = used.getId();
		p.post(M, "command", "updateGroup", "programId", "P-gf23", "groupId", id, "code_" + id, "U-gf23", "name_" + id, "Used",
				"size_" + id, "25", "studyModeId_" + id, "", "firstTimer_" + id, "0", "repeater_" + id, "1");
		ClassroomGroupFaculty g = Portal.find(ClassroomGroupFaculty.class, id);
		assertEquals("U-gf23 Used 25 false true", g.getCode() + " " + g.getName() + " " + g.getSize() + " " + g.getFirstTimer() + " " + g.getRepeater());
		p.get(M + "?command=deleteGroup&departmentId=D-gf23&groupId=" + id);
		String page = p.get(M + "?command=deleteGroup&departmentId=D-gf23&groupId=" + free.getId());
		assertTrue(page.contains("U-gf23") && !page.contains("FREE-gf23") && !page.contains("OTHERPROG-gf23"));
		assertTrue(Portal.find(ClassroomGroupFaculty.class, id) != null);
		assertNull(Portal.find(ClassroomGroupFaculty.class, free.getId()));
	}
}
