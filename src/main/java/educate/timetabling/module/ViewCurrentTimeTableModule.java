/*
 * Runs the parent timetable action with viewCurrent and viewMode both set.
 */
package educate.timetabling.module;

public class ViewCurrentTimeTableModule extends SetupTimeTableModule{

	public String doAction(){
		viewCurrent = true;
		viewMode = true;
		return super.doAction();
	}
	
}
