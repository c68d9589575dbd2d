/*
 * Checks that an admin's home page answers with status 200 and its menu links to the building
 * setup module.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class MenuTest {

	@Test
	public void homeShowsTheMenu() throws Exception {
		String page = new Portal("menu", "admin").get("/");
		assertTrue(page.startsWith("200") && page.contains("c/educate.timetabling.module.SetupBuildingModule"));
	}
}
