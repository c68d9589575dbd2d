/*
 * Portal module whose default and goPage2 commands each return a .vm template path under "test".
 */
package tester;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class TestModule extends LebahModule {

	private String folder = "test";
	
	public String start() {
		return folder + "/start.vm";
	}

	
	@Command("goPage2")
	public String goPage2() {
		return folder + "/page2.vm";
	}
}
