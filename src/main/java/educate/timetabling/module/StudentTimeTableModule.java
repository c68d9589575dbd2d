/*
 * Switches on student mode, then runs the ViewCurrentTimeTableModule action.
 */
package educate.timetabling.module;

public class StudentTimeTableModule extends ViewCurrentTimeTableModule{
	@Override
	public String doAction(){
		studentMode = true;
		
		return super.doAction();
	}
}
