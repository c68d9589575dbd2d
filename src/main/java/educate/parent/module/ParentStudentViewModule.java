/*
 * Builds the parent portal pages for a signed-in parent's children, taking the session attribute
 * "_portal_login" as the parent's email. start() loads that parent and gathers data for each child
 * into the shared template context for start.vm: final results ordered by session start date, an
 * account statement whose balances are summed, and program, semester and intake names. The
 * transcript and attendance commands first pass the requested student through isOwnChild. A failed
 * check on the transcript falls back to the start page, while attendance renders with no student.
 * preProcess supplies the date and number formatters the templates use.
 */
package educate.parent.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.parent.entity.Parent;
import educate.sis.finance.module.AccountStatement;
import educate.sis.finance.module.AccountStatementUtil;
import educate.sis.module.ProgramUtil;
import educate.sis.module.StudentExamTranscriptUtil;
import educate.sis.module.StudentStatusUtil;
import educate.sis.struct.entity.Session;
import educate.timetabling.module.ClassroomAttendanceRequest;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

/**
 * Parent View of student info
 */
public class ParentStudentViewModule extends LebahModule{

	/**
	 * Every view path is built under this folder, e.g. "parent_portal/view/start.vm".
	 */
	private String viewFolder = "parent_portal/view";
	private DbPersistence persistence = new DbPersistence();
	
	public void preProcess(){
		context.put("dateFormat", new SimpleDateFormat("dd-MMM-yyyy"));		
		NumberFormat df = new DecimalFormat("#,###,###.00"); 
		context.put("numFormat", df);
		
		//add ProgramUtil
		context.put("programUtil", new ProgramUtil());
		
	}
	
	//doubles single quotes so a value cannot break out of a query string literal
	private static String escape(String value) {
		// Example: O'Brien becomes O''Brien, and null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	//whether the student is one of the signed-in parent's children
	private boolean isOwnChild(Student student) {
		Hashtable params = new Hashtable();
		// String.valueOf turns a missing login into the text "null", so the query matches no
		// parent instead of throwing.
		params.put("email", String.valueOf(request.getSession().getAttribute("_portal_login")));
		// A null student is looked up with an empty id, so the check yields false.
		params.put("studentId", student != null ? student.getId() : "");
		// The student counts as the parent's own child only when the join finds a row; an empty
		// list means not.
		return !persistence.list("select s.id from Parent p join p.students s where p.email = :email and s.id = :studentId", params).isEmpty();
	}
	
	@Override
	public String start() {
		String email = (String)request.getSession().getAttribute("_portal_login");
		
		Parent p = (Parent)persistence.get("select p from Parent p where p.email = '" + escape(email) + "'");
		context.put("parent", p);
		context.put("students", p.getStudents());
		context.put("student_mode", true);
		
		// Holds one result list per child, in the same order as p.getStudents(), so a template can
		// pair them by index.
		List results = new ArrayList();
		context.put("studentResults", results);
		
		for (Student s : p.getStudents()){
			String q = "select r from FinalResult r where r.student.id = '" + s.getId() + "' order by r.session.startDate";
			List rs = persistence.list(q);
			results.add(rs);
		}
		
		List accts = new ArrayList();
		context.put("accts", accts);
		
		Map acctSummary = new HashMap();
		context.put("acctSummary", acctSummary);
		AccountStatementUtil acctUtil = new AccountStatementUtil();
		// Sum of every child's total balance, e.g. balances of 120.50 and 80 give 200.50 as
		// billingAmount.
		double totalAmount = 0;
		for (Student s : p.getStudents()){
			
			AccountStatement accountStatement = acctUtil.getAccountStatement(s);
			accts.add(accountStatement);
			acctSummary.put(s.getId(), accountStatement);
			totalAmount += accountStatement.getTotalBalance();
		}
		
		context.put("billingAmount", totalAmount);
		StudentStatusUtil statusUtil = new StudentStatusUtil();
		//Get Student Info, including Program and Period
		Map studentInfo = new HashMap();
		context.put("studentInfo", studentInfo);
		for (Student s : p.getStudents()){
			StudentStatus status = null;
			// A failed status lookup is printed and left null, so that child's semesterName
			// becomes empty and the page still renders.
			try {
				status = statusUtil.getCurrentStudentStatus(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Map info = new HashMap();
			info.put("programName", s.getProgram().getName());
			// When the period has a parent, the two names are joined with no separator, e.g. "Year
			// 1" and "Sem 2" give "Year 1Sem 2".
			info.put("semesterName", status != null ? (status.getPeriod().getParent() != null ? status.getPeriod().getParent().getName().concat(status.getPeriod().getName()) : status.getPeriod().getName()) : "");
			info.put("intakeName", s.getIntake().getName());
			studentInfo.put(s.getId(), info);
		}
		
		return viewFolder + "/start.vm";
	}

	@Command("getExamTranscript")
	public String getExamTranscript(){
		String studentId = this.getParam("studentId");
		
		Student student = persistence.find(Student.class, studentId);		
		// For a student who is not this parent's child, the full start page is rebuilt and shown
		// instead of the transcript.
		if (!isOwnChild(student)) return start();
		context.put("student", student);
	
		StudentExamTranscriptUtil transcriptUtil = new StudentExamTranscriptUtil(request, context, persistence);
		transcriptUtil.showExamTranscript(student);
		
		StudentStatusUtil statusUtil = new StudentStatusUtil();		
		StudentStatus currentStatus = statusUtil.getCurrentStudentStatus(student);
		context.put("currentStatus", currentStatus);
		Session currentSession = currentStatus.getSession();
		context.put("current_session", currentSession);
		Session session = currentSession;
		context.put("display_session", session);
		List<StudentStatus> statuses = statusUtil.getStudentStatuses(student);	
		
		Session previousSession = null;
		// The loop walks statuses in list order and stops at the current session's status, so
		// previousSession ends as the session just before it; if the current one comes first, it
		// stays null.
		for (StudentStatus st: statuses){
			if (st.getSession().getId().equals(session.getId())) break;
			previousSession = st.getSession();
		}
		
		// previous_session is removed from the context whenever there is no distinct earlier
		// session, so the template sees it only in that case.
		if (previousSession == null) {
			context.remove("previous_session");
		} else if (!previousSession.getId().equals(session.getId())) {
			context.put("previous_session", previousSession);
		} else {
			context.remove("previous_session");
		}
		
		return viewFolder + "/exam_transcript.vm";
	}

	@Command("getAttendanceView")
	public String getAttendanceView(){
		String matricNo = this.getParam("matricNo");
		context.put("matricNo", matricNo);		
		
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		context.put("currentYear", currentYear);
		
		//go to the view
		return viewFolder + "/classroom_attendance.vm";
	}

	@Command("getAttendance")
	public String getAttendance(){
		String matricNo = this.getParam("matricNo");
		int year = Integer.parseInt(getParam("year"));
		// The request sends months from 1 while Calendar counts from 0, e.g. month=3 becomes 2,
		// which is March.
		int month = Integer.parseInt(getParam("month")) - 1; //January = 0
		
		Calendar cal1 = Calendar.getInstance();
		// clear() drops the current time of day, so dateFrom is midnight on the 1st.
		cal1.clear();
		cal1.set(year, month, 1);//start from 1st day of month
		
		// Number of days in the chosen month, e.g. 29 for February in a leap year.
		int endDate = cal1.getActualMaximum(Calendar.DATE);
		Calendar cal2 = Calendar.getInstance();
		cal2.set(year, month, endDate); //end date of the month
		
		Date dateFrom = cal1.getTime();
		Date dateTo = cal2.getTime();
		
		Student student = (Student)persistence.get("select s from Student s where s.matricNo = '" + escape(matricNo) + "'");
		// A matric number that is not this parent's child is passed on as a null student.
		if (!isOwnChild(student)) student = null;
		context.put("student", student);
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
		
		ClassroomAttendanceRequest classroomRequest = new ClassroomAttendanceRequest(persistence, this.request, context);
		context.put("classrooms", classroomRequest.getClassroomList(student, dateFrom, dateTo, ""));
		classroomRequest.getSlotTimes();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		context.put("date1", dateFormat.format(dateFrom));
		context.put("date2", dateFormat.format(dateTo));		
		
		// Replaces the dd-MMM-yyyy format set in preProcess for this view.
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));				
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		
		context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
		
		NumberFormat df = new DecimalFormat("#,###,###.00"); 
		context.put("numFormat", df);
		
		// "##" shows percentages as whole numbers, e.g. 87.6 displays as 88.
		NumberFormat df2 = new DecimalFormat("##"); 
		context.put("pctFormat", df2);
		
		//go to the view
		return viewFolder + "/getAttendance.vm";
	}

	
}
