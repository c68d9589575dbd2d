/*
 * Renders test/start.vm by default; the save command prints the offerDate parameter, then renders
 * test/save.vm.
 */
package test.module;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class TestModule extends LebahModule{
	private String path = "test";
	
	public String start(){
		return path + "/start.vm";
	}
	
	@Command("save")
	public String save()throws Exception{
		System.out.println("1 - " + getParam("offerDate"));
		return path+"/save.vm";
	}
}
