/*
 * Checks that tester.TestModule links to page 2, shows it on goPage2, and shows its "Test" page
 * again on a plain request.
 */
package tester;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class TestModuleTest {
	private static final String M = "/c/tester.TestModule";

	@Test
	public void goesToPageTwoAndBack() throws Exception {
		Portal p = new Portal("tester1", "admin");
		assertTrue(p.get(M).contains("?command=goPage2"));
		assertTrue(p.get(M + "?command=goPage2").contains("<h1>Page 2</h1>"));
		assertTrue(p.get(M).contains("<h1>Test</h1>"));
	}
}
