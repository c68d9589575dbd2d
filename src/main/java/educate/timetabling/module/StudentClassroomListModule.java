/*
 * Shows a student's classroom timetable and attendance, either for a whole month or for a chosen
 * date range and subject. The @Command handlers each return the Velocity template to render, and
 * preProcess puts shared formatters and the current month and year into the context.
 * listClassrooms and listClassroomsBySubject both find the student by matric number, put the dates
 * into the context and hand the classroom lookup to ClassroomAttendanceRequest. filterBySubject
 * only records the subject. main is a standalone console check of the slots in a fixed one-month
 * range.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lombok.SneakyThrows;

public class StudentClassroomListModule extends LebahModule
{
	private DbPersistence db = new DbPersistence();
	private String templateFolder = "apps/timetabling/student_classroom";
	
	public void preProcess()
	{
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
		
		NumberFormat numFormat = new DecimalFormat("#,###,###.00");
		context.put("numFormat", numFormat);
		
		NumberFormat pctFormat = new DecimalFormat("##");
		context.put("pctFormat", pctFormat);
		
		// Removes the print key, which StudentClassroomListPDFModule sets to true for its
		// printable template.
		context.remove("print");
		
		Calendar now = Calendar.getInstance();
		// Calendar numbers months from 0, so 1 is added to give 1 to 12.
		int currentMonth = now.get(Calendar.MONTH) + 1;
		int currentYear = now.get(Calendar.YEAR);
		context.put("current_month", currentMonth);
		context.put("current_year", currentYear);
		
		System.out.println(command);
	}
	
	public String start()
	{
		return templateFolder + "/start.vm";
	}
	
	/**
	 * Builds the same slot-time setup as the attendance module: the list, plus a map keyed by
	 * column posX in which a later duplicate posX overwrites an earlier one.
	 */
	protected void getSlotTimes()
	{
		List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimes = new HashMap();
		for (SlotTime slotTime : slotTimeList) {
			slotTimes.put(slotTime.getPosX(), slotTime);
		}
		
		context.put("slotTimes", slotTimes);
	}
	
	@SneakyThrows
	@Command("listClassrooms")
	public String listClassrooms()
	{
		// An unknown or missing matric number leaves student null, and that null is still put into
		// the context and passed on.
		String matricNo = getParam("matricNo");
		Hashtable studentParams = new Hashtable();
		studentParams.put("matricNo", matricNo != null ? matricNo : "");
		List found = db.list("select s from Student s where s.matricNo = :matricNo", studentParams);
		Student student = found.size() > 0 ? (Student)found.get(0) : null;
		context.put("student", student);		
			
		// month and year must be numeric or parseInt throws; @SneakyThrows lets the ParseException
		// from the date parsing below propagate without a throws clause.
		int selectedMonth = Integer.parseInt(getParam("month"));
		int selectedYear = Integer.parseInt(getParam("year"));
			
		// Builds the first and last days of the chosen month. For example, month 4 becomes
		// 01-04-<year>, getActualMaximum returns 30, and the result is 30-04-<year>; for February,
		// leap years are taken into account.
		String dateFromStr = "01-" + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "-" + selectedYear;
		Date dateFrom = new SimpleDateFormat("dd-MM-yyyy").parse(dateFromStr);
		Calendar from = Calendar.getInstance();
		from.setTime(dateFrom);
			
		int lastDay = from.getActualMaximum(Calendar.DATE);
		String dateToStr = lastDay + "-" + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "-" + selectedYear;		
		// dateTo is midnight at the start of the last day, not the end of that day.
		Date dateTo = new SimpleDateFormat("dd-MM-yyyy").parse(dateToStr);
			
		context.put("date1", dateFromStr);
		context.put("date2", dateToStr);
			
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
			
		ClassroomAttendanceRequest classroomRequest = new ClassroomAttendanceRequest(db,request, context);
			
		// The subject filter is reset to empty for the month view.
		context.put("subjectId", "");
		List classrooms = classroomRequest.getClassroomList(student, dateFrom, dateTo, "");
		context.put("classrooms", classrooms);
			
		classroomRequest.getSlotTimes();
			
		return templateFolder + "/listClassrooms.vm";
	}
	
	@SneakyThrows
	@Command("listClassroomsBySubject")
	public String listClassroomsBySubject()
	{
		String matricNo = getParam("matricNo");
		Hashtable studentParams = new Hashtable();
		studentParams.put("matricNo", matricNo != null ? matricNo : "");
		List found = db.list("select s from Student s where s.matricNo = :matricNo", studentParams);
		Student student = found.size() > 0 ? (Student)found.get(0) : null;
		context.put("student", student);
			
		// Unlike listClassrooms, this handler takes the range straight from the date1 and date2
		// parameters in dd-MM-yyyy form and copies those strings back into the context.
		String dateFromStr = getParam("date1");
		String dateToStr = getParam("date2");
			
		context.put("date1", dateFromStr);
		context.put("date2", dateToStr);
			
		Date dateFrom = new SimpleDateFormat("dd-MM-yyyy").parse(dateFromStr);
		Date dateTo = new SimpleDateFormat("dd-MM-yyyy").parse(dateToStr);
			
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
			
		String subjectId = getParam("subjectId");
		context.put("subjectId", subjectId);
			
		ClassroomAttendanceRequest classroomRequest = new ClassroomAttendanceRequest(db, request, context);
		List classrooms = classroomRequest.getClassroomList(student, dateFrom, dateTo, subjectId);
		context.put("classrooms", classrooms);
			
		classroomRequest.getSlotTimes();
			
		return templateFolder + "/listClassrooms2.vm";
	}
	
	@Command("filterBySubject")
	public String filterBySubject()
	{
		// Only the subject is stored here; no classrooms or dates are loaded, so
		// listClassrooms2.vm gets only what the context already holds.
		String subjectId = getParam("subjectId");
		context.put("subjectId", subjectId);
		return templateFolder + "/listClassrooms2.vm";
	}
	
	/**
	 * Console check that lists the slots of pathNo 10000 sessions in a fixed one-month range,
	 * printing each slot's week number, date, week id and session; the counter stops the loop
	 * after 101 slots.
	 */
	@SneakyThrows
	public static void main(String[] args)
	{
		DbPersistence db = new DbPersistence();
			
		Date startDate = new SimpleDateFormat("dd-MM-yyyy").parse("01-05-2014");
		Date endDate = new SimpleDateFormat("dd-MM-yyyy").parse("31-05-2014");
		
		Hashtable params = new Hashtable();
		params.put("date1", startDate);
		params.put("date2", endDate);
			
		String q = "select s from Slot s" +
				" where s.slotDate between :date1 and :date2"+
				" and s.slotWeek.session.pathNo = 10000";
		List slots = db.list(q, params);
			
		System.out.println("slot size = "+ slots.size() +", "+ startDate +", "+ endDate);
		if(slots.size() > 0)
		{
			int i=0;
			for(Iterator it=slots.iterator(); it.hasNext();)
			{
				Slot slot = (Slot)it.next();
					
				System.out.println("slot = "+ slot);
				System.out.println("slotWeek = "+ slot.getSlotWeek().getWeekNumber() +", "+ slot.getSlotDate());
				System.out.println("slotWeek id = "+ slot.getSlotWeek().getId());
				System.out.println("session "+  slot.getSlotWeek().getSession());
					
				i++;
				if(i > 100) break;
			}
		}
	}
}
