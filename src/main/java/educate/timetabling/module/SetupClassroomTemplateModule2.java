/*
 * Runs the inherited preProcess with userLevel set to 2.
 */
package educate.timetabling.module;

public class SetupClassroomTemplateModule2 extends SetupClassroomTemplateModule{
	@Override
	public void preProcess(){
		userLevel = 2;
		super.preProcess();
	}
}
