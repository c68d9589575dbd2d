/*
 * Checks as admin that TestModule's form has an offerDate field and that saving a typed date
 * answers "Saved.".
 */
package test.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class TestModuleTest {
	private static final String M = "/c/test.module.TestModule";

	@Test
	public void savesTheOfferDateForm() throws Exception {
		Portal p = new Portal("testmodule1", "admin");
		assertTrue(p.get(M).contains("name=\"offerDate\""));
		assertTrue(p.post(M, "command", "save", "offerDate", "01-02-2026").contains("Saved."));
	}
}
