/*
 * Adds a teacher group through a form that starts with an empty id, and edits an existing group in
 * place, checking the listed hours and the stored fields.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.TeacherGroup;

public class SetupTeacherGroupModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupTeacherGroupModule";

	/**
	 * Returns every group with the given code, so a count shows whether a save added a row instead
	 * of changing one.
	 */
	static List<TeacherGroup> groups(String code) {
		return Portal.query("select g from TeacherGroup g where g.code = :c", "c", code);
	}

	@Test
	public void addsAGroupAndListsIt() throws Exception {
		Portal p = new Portal("tgroup1", "admin");
		assertTrue(p.get(M + "?command=add").contains("name=\"teacherGroupId\" value=\"\""));
		// An empty teacherGroupId makes the save create a group; times go as four-digit strings
		// such as 0800.
		String page = p.post(M, "command", "save", "teacherGroupId", "", "code", "PT1", "name", "Part time",
				"limitTeachingHours", "4", "limitTeachingHoursWeek", "12", "mondayStartTime", "0800", "mondayEndTime", "1300");
		assertTrue(page.contains("<td>PT1</td><td>Part time</td><td>4</td><td>12</td>"));
		TeacherGroup g = groups("PT1").get(0);
		assertEquals("0800-1300", g.getMondayStartTime() + "-" + g.getMondayEndTime());
		assertTrue(p.get(M).contains("PT1"));
	}

	@Test
	public void editsAGroupInPlace() throws Exception {
		TeacherGroup g = new TeacherGroup();
		g.setCode("FT2");
		g.setLimitTeachingHours(6);
		Portal.save(g);
		Portal p = new Portal("tgroup2", "admin");
		assertTrue(p.get(M + "?command=edit&teacherGroupId=" + g.getId()).contains("name=\"limitTeachingHours\" value=\"6\""));
		// The save carries the existing id, so no second FT2 is made; the limit x is not a number,
		// and the stored limit becomes 0.
		p.post(M, "command", "save", "teacherGroupId", g.getId(), "code", "FT2", "name", "Full time", "limitTeachingHours", "x");
		assertEquals(1, groups("FT2").size());
		g = Portal.find(TeacherGroup.class, g.getId());
		assertEquals("Full time 0", g.getName() + " " + g.getLimitTeachingHours());
	}
}
