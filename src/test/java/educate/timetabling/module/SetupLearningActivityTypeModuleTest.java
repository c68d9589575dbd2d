/*
 * Adds a learning activity type through the setup screen and finds it by name. It then sees the
 * type listed as an editable field keyed by its id, renames it, and checks both the stored row and
 * the relisted page.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.LearningActivityType;

public class SetupLearningActivityTypeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupLearningActivityTypeModule";

	@Test
	public void addsListsAndRenamesTypes() throws Exception {
		Portal p = new Portal("learntype1", "admin");
		assertTrue(p.post(M, "command", "addLearningActivityType", "name", "Tutorial LT1").contains("value=\"Tutorial LT1\""));
		LearningActivityType a = (LearningActivityType) Portal.query("select a from LearningActivityType a where a.name = 'Tutorial LT1'").get(0);
		assertTrue(p.get(M).contains("name=\"name_" + a.getId() + "\" value=\"Tutorial LT1\""));
		// The id goes twice: as academicActivityTypeId and inside the field name name_<id>, which
		// carries the new name.
		p.post(M, "command", "updateName", "academicActivityTypeId", a.getId(), "name_" + a.getId(), "Studio LT1");
		assertEquals("Studio LT1", Portal.find(LearningActivityType.class, a.getId()).getName());
		assertTrue(p.get(M + "?command=listLearningActivityTypes").contains("value=\"Studio LT1\""));
	}
}
