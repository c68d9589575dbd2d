/*
 * Smoke-tests that the timetabling landing page loads for an admin and links to the classroom
 * template setup module.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class StartTimeTableModuleTest {
	@Test
	public void opensTheLandingPage() throws Exception {
		String page = new Portal("start1", "admin").get("/c/educate.timetabling.module.StartTimeTableModule");
		assertTrue(page.startsWith("200") && page.contains("href=\"educate.timetabling.module.SetupClassroomTemplateModule\""));
	}
}
