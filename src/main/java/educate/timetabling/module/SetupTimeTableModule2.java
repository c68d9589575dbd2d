/*
 * Sets the default view type to slotView, then runs the inherited doAction.
 */
package educate.timetabling.module;

public class SetupTimeTableModule2 extends SetupTimeTableModule {
	
	@Override
	public String doAction() {
		defaultViewType = "slotView";
		
		return super.doAction();
	}
	
}
