package educate.timetabling.module;

public class SetupTimeTableModule2 extends SetupTimeTableModule {
	
	@Override
	public String doAction() throws Exception {
		defaultViewType = "slotView";
		
		return super.doAction();
	}
	
}
