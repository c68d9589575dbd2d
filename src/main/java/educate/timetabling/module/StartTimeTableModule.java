/*
 * Portal module whose start action only renders the timetabling start template.
 */
package educate.timetabling.module;

import lebah.portal.action.LebahModule;

public class StartTimeTableModule extends LebahModule {
	private String basePath = "apps/timetabling/start";
	
	public String start() {
		return basePath + "/start.vm";
	}

}
