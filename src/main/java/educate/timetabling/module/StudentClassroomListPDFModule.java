/*
 * Renders a student's classroom attendance as a printable Velocity page. doTemplate works out the
 * server and application URLs, puts formatters and a print flag into the context, and loads the
 * template named by listClassroomsAttendance. That method reads the student, date range and
 * subject from the request and hands the classroom lookup to ClassroomAttendanceRequest.
 * getClassroomsList does the same job locally: findClassroomsForStudent narrows the range to the
 * slots it finds and picks the student's subjects. buildAttendanceClassrooms then collects the
 * matching classrooms and puts present, absent and total counts into the context.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TimetableSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;
import lombok.SneakyThrows;

import org.apache.velocity.Template;

public class StudentClassroomListPDFModule extends VTemplate
{
	private DbPersistence db = new DbPersistence();
	private String templateFolder = "apps/timetabling/student_classroom";
	
	public Template doTemplate()
	{
			setShowVM(false);
		    String server_name = request.getServerName();
		    int server_port = request.getServerPort();

		    String server = server_name;
		    // Only port 80 is left out of the host part; any other port, 443 included, is
		    // appended, e.g. host with 8080 gives host:8080.
		    if (server_port != 80) server = server + ":" + server_port;
		    String url_protocol = request.getRequestURL().toString().substring(0, request.getRequestURL().toString().indexOf("://") + 3);

		    String server_url = url_protocol + server;

		    String uri = request.getRequestURI();
		    String vpath = uri.substring(1);
		    String app_id = vpath.substring(0, vpath.indexOf("/"));
		    String app_url = server_url.concat("/").concat(app_id);

		    context.put("serverUrl", server_url);
		    context.put("appUrl", app_url);		    
		    
		    
			context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
			context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
			context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
			
			NumberFormat numFormat = new DecimalFormat("#,###,###.00");
			context.put("numFormat", numFormat);
			
			NumberFormat pctFormat = new DecimalFormat("##");
			context.put("pctFormat", pctFormat);
			
			Util util = new Util();
			context.put("util", util);
			
			// Templates see print set to true here; the on-screen module removes this key.
			context.put("print", true);
			
			return engine.getTemplate(listClassroomsAttendance());
	}
	
	@SneakyThrows
	public String listClassroomsAttendance()
	{	
		// The student is looked up by entity id here, not by matric number as in the on-screen
		// module.
		String studentId = getParam("studentId");
		Student student = db.find(Student.class, studentId);		
		context.put("student", student);
			
		String dateFromStr = getParam("date1");
		String dateToStr = getParam("date2");
			
		// Dates must be in dd-MM-yyyy form; @SneakyThrows rethrows a ParseException as an
		// unchecked exception.
		Date dateFrom = new SimpleDateFormat("dd-MM-yyyy").parse(dateFromStr);
		Date dateTo = new SimpleDateFormat("dd-MM-yyyy").parse(dateToStr);
			
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
			
		String subjectId = getParam("subjectId");
		context.put("subjectId", subjectId);
			
		ClassroomAttendanceRequest classroomRequest = new ClassroomAttendanceRequest(db,request, context);
		List classrooms = classroomRequest.getClassroomList(student, dateFrom, dateTo, subjectId);
		context.put("classrooms", classrooms);
			
		classroomRequest.getSlotTimes();
			
		return templateFolder + "/printClassrooms.vm";
	}
	
	@SneakyThrows
	public String getClassroomsList()
	{		
		String studentId = getParam("studentId");
		Student student = db.find(Student.class, studentId);		
		context.put("student", student);
			
		String dateFromStr = getParam("date1");
		String dateToStr = getParam("date2");
			
		Date dateFrom = new SimpleDateFormat("dd-MM-yyyy").parse(dateFromStr);
		Date dateTo = new SimpleDateFormat("dd-MM-yyyy").parse(dateToStr);
			
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
			
		String subjectId = getParam("subjectId");
		// An empty subjectId means all subjects, and removing the subject key keeps any single
		// subject out of the page.
		if(!"".equals(subjectId))
		{
			Subject subject = db.find(Subject.class, subjectId);
			context.put("subject", subject);
		}
		else
		{
			context.remove("subject");
		}
			
			
		List classrooms = findClassroomsForStudent(student, dateFrom, dateTo, subjectId);
		context.put("classrooms", classrooms);
			
		loadSlotTimes();
				
		return templateFolder + "/printClassrooms.vm";
	}
	
	private void loadSlotTimes() {
		List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimes = new HashMap();
		for (SlotTime slotTime : slotTimeList) {
			slotTimes.put(slotTime.getPosX(), slotTime);
		}		
		context.put("slotTimes", slotTimes);
	}
	
	/**
	 * Returns an empty list when no slot falls in the range; in that case subjects, attendance
	 * data and the counts are never put into the context.
	 */
	private List findClassroomsForStudent(Student student, Date dateFrom, Date dateTo, String subjectId)
	{
		Hashtable params = new Hashtable();
		params.put("date1", dateFrom);
		params.put("date2", dateTo);
		
		// slots in this period
		List slots = db.list("select s from Slot s where s.slotDate between :date1 and :date2 order by s.slotDate", params);		
		if(slots.size() > 0)
		{
			Date startDate = ((Slot)slots.get(0)).getSlotDate();
			Session session = ((Slot)slots.get(0)).getSlotWeek().getSession();
			// The range is narrowed to the first and last actual slot dates, e.g. a requested
			// month whose slots run from the 3rd to the 28th uses those two dates for the subject
			// queries.
			Date endDate = ((Slot)slots.get(slots.size()-1)).getSlotDate();
			
			Hashtable ht = new Hashtable();
			ht.put("date1", startDate);
			ht.put("date2", endDate);
			
			String q = "";
			if("".equals(subjectId))
			{
				// Subjects come from the student's status records whose session spans the whole
				// narrowed range; a status whose session covers only part of the range is not
				// matched.
				q = "select subjs from StudentStatus st join st.studentSubjects subjs " +
						" where :date1 >= st.session.startDate " +
						" and :date2 <= st.session.endDate" +
						" and st.student.id = '"+ student.getId() +"'";
			}
			else
			{
				q = "select subjs from StudentStatus st join st.studentSubjects subjs join subjs.subject sub where " +
						" sub.id = :subjectId" +
						" and :date1 >= st.session.startDate " +
						" and :date2 <= st.session.endDate" +
						" and st.student.id = '"+ student.getId() +"'";
				ht.put("subjectId", subjectId != null ? subjectId : "");
			}
			
			List subjs = db.list(q, ht);
			System.out.println("subjs = "+ subjs.size());
			
			
			if("".equals(subjectId))
			{
				// In the all-subjects case the set is put into the context before it is filled,
				// which works because the context holds this same set object.
				Set subjects = new HashSet();
				context.put("subjects", subjects);
				for(Iterator i=subjs.iterator(); i.hasNext();)
				{
					StudentSubject ss = (StudentSubject)i.next();
					subjects.add(ss.getSubject());
				}
			}
			
			
			// The originally requested range, not the narrowed one, is passed on to the attendance
			// and classroom queries.
			return buildAttendanceClassrooms(student, session, subjs, dateFrom, dateTo);
		}
		
		return new ArrayList();
	}
	
	/**
	 * Fills attendanceData and the present, absent and total counts, and returns the student's
	 * classrooms in the range as sorted XClassroom entries.
	 */
	private List buildAttendanceClassrooms(Student student, Session session, List subjs, Date startDate, Date endDate)
	{
		context.put("studentAttendance", true);
		
		// list all attendance for period selected for this student
		Hashtable params2 = new Hashtable();
		params2.put("date1", startDate);
		params2.put("date2", endDate);
		// Only this student's attendance within the range is loaded; getAttendance below reads it
		// by classroom id and student id.
		String q = "select t from StudentAttendance t where t.classroom.slot.slotDate between :date1 and :date2 "+
				" and t.student.id = '"+ student.getId() +"'";
		List attendanceList = db.list(q, params2);		
		StudentAttendanceData attendanceData = new StudentAttendanceData(attendanceList);
		context.put("attendanceData", attendanceData);
		
		// timetable start date, used to work out the day of each slot (posY)
		TimetableSession ts = (TimetableSession)db.get("select t from TimetableSession t where t.session.id = '"+ session.getId() +"'");
		Date tsStartDate = ts.getStartDate();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(tsStartDate);
		
		List classrooms = null;
		if(subjs != null)
		{
			classrooms = new ArrayList();
			
			for(Iterator i=subjs.iterator(); i.hasNext();)
			{
				StudentSubject ss = (StudentSubject)i.next();
				// For each subject the student takes, a classroom in this session and range is
				// kept only when its section is one of the student's sections for that subject, so
				// other sections of the same subject are left out.
				String subjectId = ss.getSubject().getId();
				
				// classroom section
				String q1 = "select cs from StudentSubject ss join ss.classroomSections cs " +
						" where ss.id = '"+ ss.getId() +"'";
				List classroomSections = db.list(q1);
				
				// classrooms
				Hashtable params = new Hashtable();
				params.put("date1", startDate);
				params.put("date2", endDate);
				
				q = "select c from Slot s join s.classrooms c " +
						" where  s.slotWeek.session.id = '"+ session.getId() +"' " +
						" and c.subject.id = '"+ subjectId +"' " +
						" and s.slotDate between :date1 and :date2" +
						" order by s.posY, s.posX";
				
				List q_classrooms = db.list(q, params);
				
				for(Iterator i1=q_classrooms.iterator(); i1.hasNext();)
				{
					Classroom c = (Classroom)i1.next();
					for(Iterator i2=classroomSections.iterator(); i2.hasNext();)
					{
						ClassroomSection cs = (ClassroomSection)i2.next();
						if(c.getClassroomSection().getId().equals(cs.getId()))
						{
							classrooms.add(c);
						}
					}			
				}
			}
		}
		else
		{
			// With no subject list, every classroom on a slot in the range is taken, from any
			// session.
			Hashtable params = new Hashtable();
			params.put("date1", startDate);
			params.put("date2", endDate);		
			String q2 = "select c from Slot s join s.classroom c " +
				" where s.slotDate between :date1 and :date2 " +
				" order by s.posY, s.posX";		
			classrooms = db.list(q2, params);
		}
		
		
		
		List classroomList = new ArrayList();
		
		int numPresent = 0;
		int numAbsent = 0;
		int total = 0;
		
		for(Iterator i=classrooms.iterator(); i.hasNext();)
		{
			Classroom classroom = (Classroom)i.next();
			Calendar cal3 = Calendar.getInstance();
			cal3.setTime(cal.getTime());
			
			// number of days from the timetable start date to this slot's day
			int weekNum = classroom.getSlot().getSlotWeek().getWeekNumber();
			int slotNum = classroom.getSlot().getPosY();
			
			// Day offset from the timetable start, e.g. week 2 with posY 4 gives 7 + 4 - 1 = 10.
			int startDay = slotNum;
			if(weekNum != 1)
			{
				startDay = (7 * (weekNum-1)) + slotNum;
			}
			
			startDay = startDay - 1;
			cal3.add(Calendar.DAY_OF_MONTH, startDay);
			
			// The entry gets the slot's stored date, the day offset and the column posX.
			XClassroom xclassroom = new XClassroom(classroom, classroom.getSlot().getSlotDate(), startDay, classroom.getSlot().getPosX());
			classroomList.add(xclassroom);
			
			// attendance
			boolean countClassroomAttendance = false;
			// A combined classroom is counted only for its part with combineSlotNo 1, so its other
			// parts add nothing to the counts.
			if(classroom.getCombined() == false)
			{
				countClassroomAttendance = true;
			}
			else
			{
				if(classroom.getCombined() && classroom.getCombineSlotNo() == 1)
				{
					countClassroomAttendance = true;
				}
			}
			
			if(countClassroomAttendance)
			{
				int att = attendanceData.getAttendance(classroom.getId(), student.getId());
				// An attendance value of 0 counts as present, and any other value counts as
				// absent.
				if(att == 0)
				{
					numPresent++;
				}
				else
				{
					numAbsent++;
				}		
				total++;
			}
		}
		
		context.put("numPresent", numPresent);
		context.put("numAbsent", numAbsent);
		context.put("total", total);
		// With no counted classroom, total is 0 and the double division gives NaN rather than
		// throwing; 18 present out of 20 gives 90.0.
		double percent = ((double)numPresent / (double)total) * 100;
		context.put("percentPresent", percent);
		
		// Sorting happens after counting, so it changes only the order of the returned entries.
		Collections.sort(classroomList);
		
		return classroomList;
	}
}
