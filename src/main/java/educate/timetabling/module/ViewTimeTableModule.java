/*
 * Runs the parent timetable action with only viewMode set.
 */
package educate.timetabling.module;

public class ViewTimeTableModule extends SetupTimeTableModule{

	public String doAction(){
		viewMode = true;
		return super.doAction();
	}
	
}
