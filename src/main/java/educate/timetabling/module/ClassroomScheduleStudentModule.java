/*
 * Sets studentId from session attribute _portal_login before super.preProcess, which derives
 * studentMode from it.
 */
package educate.timetabling.module;

public class ClassroomScheduleStudentModule extends ClassroomScheduleModule {
	@Override
	public void preProcess() {
		setStudentId((String)this.request.getSession().getAttribute("_portal_login"));
		super.preProcess();
	}
}
