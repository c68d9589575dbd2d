/*
 * Drives the faculty setup screen as user faculty1: it follows the state link to the campus list,
 * adds a faculty to that campus, then changes the faculty's code and name, checking both the
 * returned page and the stored Faculty after each step.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Faculty;
import educate.timetabling.entity.Campus;

public class SetupFacultiesModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupFacultiesModule";

	@Test
	public void drillsDownAddsAndUpdatesFaculties() throws Exception {
		Campus campus = Portal.campusFor("faculty1");
		Portal p = new Portal("faculty1", "admin");
		assertTrue(p.get(M).contains("stateId=" + campus.getState().getId() + "\">State of faculty1"));
		assertTrue(p.get(M + "?command=listCampuses&stateId=" + campus.getState().getId()).contains("campusId=" + campus.getId() + "\">Campus of faculty1"));
		// The added faculty is later looked up by campus id alone, so the test relies on this
		// campus having no other faculty yet.
		String page = p.post(M, "command", "addFaculty", "campusId", campus.getId(), "code", "FSK", "name", "Science");
		assertTrue(page.contains("Faculties of Campus of faculty1") && page.contains("value=\"Science\""));
		Faculty f = (Faculty) Portal.query("select f from Faculty f where f.campus.id = :c", "c", campus.getId()).get(0);
		assertEquals("FSK", f.getCode());
		page = p.post(M, "command", "updateFaculty", "facultyId", f.getId(), "campusId", campus.getId(), "code", "FSA", "name", "Arts");
		// Science being absent shows the row was changed in place rather than a second faculty
		// being listed beside it.
		assertTrue(page.contains("value=\"Arts\"") && !page.contains("Science"));
		assertEquals("Arts", Portal.find(Faculty.class, f.getId()).getName());
	}
}
