/*
 * Portal module with a start page and an update command that runs UpdateClassroom.runUpdate in the
 * request thread before showing its result page.
 */
package educate.timetabling.module;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ClassroomActualTimeModule extends LebahModule
{
	private String modulePath = "apps/classroomActualTimeUpdate"; 
	
	public ClassroomActualTimeModule()
	{	
	}
	
	public String start()
	{
		return modulePath + "/start.vm";
	}
	
	@Command("update")
	public String runUpdate()
	{
		// ACTUAL TIME UPDATE PROCESS
		UpdateClassroom.runUpdate();

		return modulePath + "/update.vm";
	}

}
