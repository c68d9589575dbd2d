/*
 * Student-facing docket module that takes the student id from the portal login stored in the
 * session, before the parent's preProcess works out studentMode.
 */
package educate.timetabling.module;

public class ExaminationDocketStudentModule extends ExaminationDocketModule {
    public ExaminationDocketStudentModule() {

    }
    
    @Override
    public void preProcess() {
        String loginId = (String)request.getSession().getAttribute("_portal_login");
        setStudentId(loginId);
        super.preProcess();
    }
}
