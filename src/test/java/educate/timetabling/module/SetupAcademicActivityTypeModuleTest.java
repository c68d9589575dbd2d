/*
 * Checks that an academic activity type can be added, appears in the list as an editable name
 * field keyed by its id, and can be renamed through that field.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.AcademicActivityType;

public class SetupAcademicActivityTypeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupAcademicActivityTypeModule";

	@Test
	public void addsListsAndRenamesTypes() throws Exception {
		Portal p = new Portal("acttype1", "admin");
		assertTrue(p.post(M, "command", "addAcademicActivityType", "name", "Lecture AT1").contains("value=\"Lecture AT1\""));
		AcademicActivityType a = (AcademicActivityType) Portal.query("select a from AcademicActivityType a where a.name = 'Lecture AT1'").get(0);
		assertTrue(p.get(M).contains("name=\"name_" + a.getId() + "\" value=\"Lecture AT1\""));
		// The new name is posted under "name_<id>", the same field name the list renders for each
		// type.
		p.post(M, "command", "updateName", "academicActivityTypeId", a.getId(), "name_" + a.getId(), "Lab AT1");
		assertEquals("Lab AT1", Portal.find(AcademicActivityType.class, a.getId()).getName());
		assertTrue(p.get(M + "?command=listAcademicActivityTypes").contains("value=\"Lab AT1\""));
	}
}
