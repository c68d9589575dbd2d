package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Faculty;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomTemplateGroup;

public class SetupClassroomGroupFacultyModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomGroupFacultyModule";

	static ClassroomGroupFaculty group(String code, Campus campus, Faculty faculty) {
		ClassroomGroupFaculty g = new ClassroomGroupFaculty();
		g.setCode(code);
		g.setCampus(campus);
		g.setFaculty(faculty);
		Portal.save(g);
		return g;
	}

	static ClassroomGroupFaculty group(String code) {
		return (ClassroomGroupFaculty) Portal.query("select g from ClassroomGroupFaculty g where g.code = :c", "c", code).get(0);
	}

	@Test
	public void addsAndListsTheGroupsOfTheUsersCampusByFaculty() throws Exception {
		Campus mine = Portal.campusFor("gfaculty1");
		Faculty faculty = new Faculty();
		faculty.setName("Science gf1");
		StudyMode mode = new StudyMode();
		mode.setCode("FT-gf1");
		Portal.save(faculty, mode);
		group("OTHER-gf1", Portal.campusFor("gfaculty1b"), faculty);
		Portal p = new Portal("gfaculty1", "admin");
		assertTrue(p.get(M).contains("Science gf1"));
		String f = faculty.getId();
		String page = p.post(M, "command", "addGroup", "facultyId", f, "code_" + f, "SC1-gf1", "name_" + f, "Science one", "studyModeId_" + f, mode.getId());
		assertTrue(page.contains("value=\"SC1-gf1\"") && page.contains("selected>FT-gf1") && !page.contains("OTHER-gf1"));
		ClassroomGroupFaculty g = group("SC1-gf1");
		assertEquals(mine.getId() + " " + f, g.getCampus().getId() + " " + g.getFaculty().getId());
	}

	@Test
	public void updatesAGroup() throws Exception {
		Campus mine = Portal.campusFor("gfaculty2");
		StudyMode mode = new StudyMode();
		Portal.save(mode);
		String id = group("G-gf2", mine, null).getId();
		Portal p = new Portal("gfaculty2", "admin");
		assertTrue(p.post(M, "command", "updateGroup", "groupId", id, "code_" + id, "G2-gf2", "name_" + id, "Two", "studyModeId_" + id, mode.getId()).contains("Saved"));
		ClassroomGroupFaculty g = Portal.find(ClassroomGroupFaculty.class, id);
		assertEquals("G2-gf2 Two " + mode.getId(), g.getCode() + " " + g.getName() + " " + g.getStudyMode().getId());
	}

	@Test
	public void deletesOnlyAGroupNoClassUses() throws Exception {
		Campus mine = Portal.campusFor("gfaculty3");
		ClassroomGroupFaculty used = group("USED-gf3", mine, null), free = group("FREE-gf3", mine, null);
		ClassroomTemplateGroup classGroup = new ClassroomTemplateGroup();
		classGroup.getFacultyGroups().add(used);
		Portal.save(classGroup);
		Portal p = new Portal("gfaculty3", "admin");
		p.get(M + "?command=deleteGroup&groupId=" + used.getId());
		p.get(M + "?command=deleteGroup&groupId=" + free.getId());
		assertTrue(Portal.find(ClassroomGroupFaculty.class, used.getId()) != null);
		assertNull(Portal.find(ClassroomGroupFaculty.class, free.getId()));
	}
}
