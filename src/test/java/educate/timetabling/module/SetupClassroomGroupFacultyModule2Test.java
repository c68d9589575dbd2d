/*
 * Tests the faculty group screen: creating numbered groups from a student total, and listing,
 * updating and deleting groups. The program and group helpers build the fixtures, and the
 * department helper of SetupTeacherModuleTest supplies departments. Lists are checked to show only
 * the chosen programme on the user's campus. A group referenced by a class group must survive
 * deletion.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupTeacherModuleTest.department;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.*;
import educate.timetabling.entity.*;

public class SetupClassroomGroupFacultyModule2Test {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupFacultyModule2";

	/**
	 * Each programme gets a new Level and the given department, with a name built from its id.
	 */
	static Program program(String id, AIMDepartment department) {
		Program p = new Program();
		p.setId(id);
		p.setName("Programme " + id);
		p.setDepartment(department);
		p.setLevel(new Level());
		Portal.save(p);
		return p;
	}

	/**
	 * The group's department is copied from the programme, so both always agree.
	 */
	static ClassroomGroupFaculty group(String code, Campus campus, Program program) {
		ClassroomGroupFaculty g = new ClassroomGroupFaculty();
		g.setCode(code);
		g.setCampus(campus);
		g.setDepartment(program.getDepartment());
		g.setProgram(program);
		Portal.save(g);
		return g;
	}

	@Test
	public void createsGroupsOfTheSizeAskedSkippingTakenNames() throws Exception {
		// CS22A already exists, so creation under prefix CS22 has to skip that name.
		group("CS22A", Portal.campusFor("gfaculty22"), program("P-gf22", department("D-gf22")));
		Portal p = new Portal("gfaculty22", "admin");
		// 95 students at 30 per group give 30, 30, 30 and a last group of 95 - 90 = 5, named B to
		// E. Only the repeater flag is set.
		String page = p.post(M, "command", "createGroups", "departmentId", "D-gf22", "programId", "P-gf22", "firstTimer", "0", "repeater", "1",
				"studyModeId", "", "groupNamePrefix", "CS22", "totalStudents", "95", "numberPerGroup", "30");
		assertTrue(page.contains("value=\"CS22E\""));
		String sizes = "";
		for (Object o : Portal.query("select g from ClassroomGroupFaculty g where g.program.id = 'P-gf22' and g.size > 0 order by g.code")) {
			ClassroomGroupFaculty g = (ClassroomGroupFaculty) o;
			sizes += g.getCode() + ":" + g.getSize() + (g.getFirstTimer() ? "f" : "") + (g.getRepeater() ? "r " : " ");
		}
		assertEquals("CS22B:30r CS22C:30r CS22D:30r CS22E:5r ", sizes);
		// Eight groups of one would be needed, but fewer free names remain, so the request is
		// refused with a message and no group is made.
		page = p.post(M, "command", "createGroups", "departmentId", "D-gf22", "programId", "P-gf22", "studyModeId", "", "groupNamePrefix", "CS22",
				"totalStudents", "8", "numberPerGroup", "1");
		assertTrue(page.contains("Only 7 group names are free") && !page.contains("CS22F"));
		// 20 students fit in one group of 30, which takes all 20.
		p.post(M, "command", "createGroups", "departmentId", "D-gf22", "programId", "P-gf22", "studyModeId", "", "groupNamePrefix", "CS23",
				"totalStudents", "20", "numberPerGroup", "30");
		assertEquals(20, ((ClassroomGroupFaculty) Portal.query("select g from ClassroomGroupFaculty g where g.code = 'CS23A'").get(0)).getSize());
	}

	@Test
	public void listsUpdatesAndDeletesTheGroupsOfAProgrammeOnTheUsersCampus() throws Exception {
		Campus mine = Portal.campusFor("gfaculty23");
		Program prog = program("P-gf23", department("D-gf23"));
		// Groups for another programme and another campus are made to show they are left out of
		// the list.
		ClassroomGroupFaculty used = group("USED-gf23", mine, prog), free = group("FREE-gf23", mine, prog);
		group("OTHERPROG-gf23", mine, program("P-gf23b", prog.getDepartment()));
		group("OTHERCAMPUS-gf23", Portal.campusFor("gfaculty23b"), prog);
		// A class group referencing the used group, which should stop its deletion.
		ClassroomTemplateGroup classGroup = new ClassroomTemplateGroup();
		classGroup.getFacultyGroups().add(used);
		Portal.save(classGroup);
		Portal p = new Portal("gfaculty23", "admin");
		assertTrue(p.get(M).contains("departmentId=D-gf23"));
		assertTrue(p.get(M + "?command=listPrograms&departmentId=D-gf23").contains("programId=P-gf23b"));
		String page = p.get(M + "?command=getGroups&departmentId=D-gf23&programId=P-gf23");
		assertTrue(page.contains("USED-gf23") && !page.contains("OTHERPROG") && !page.contains("OTHERCAMPUS"));
		String id = used.getId();
		// Fields carry the group id as suffix; flags come as 0 or 1 and turn into false and true.
		p.post(M, "command", "updateGroup", "programId", "P-gf23", "groupId", id, "code_" + id, "U-gf23", "name_" + id, "Used",
				"size_" + id, "25", "studyModeId_" + id, "", "firstTimer_" + id, "0", "repeater_" + id, "1");
		ClassroomGroupFaculty g = Portal.find(ClassroomGroupFaculty.class, id);
		assertEquals("U-gf23 Used 25 false true", g.getCode() + " " + g.getName() + " " + g.getSize() + " " + g.getFirstTimer() + " " + g.getRepeater());
		// Deleting the referenced group is refused, while the free one is removed and the returned
		// list drops it.
		p.get(M + "?command=deleteGroup&departmentId=D-gf23&groupId=" + id);
		page = p.get(M + "?command=deleteGroup&departmentId=D-gf23&groupId=" + free.getId());
		assertTrue(page.contains("U-gf23") && !page.contains("FREE-gf23") && !page.contains("OTHER"));
		assertTrue(Portal.find(ClassroomGroupFaculty.class, id) != null);
		assertNull(Portal.find(ClassroomGroupFaculty.class, free.getId()));
	}
}
