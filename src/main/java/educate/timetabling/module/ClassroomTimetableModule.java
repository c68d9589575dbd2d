/*
 * Builds the data for a campus classroom timetable page and returns the name of the .vm template
 * to render. doAction resolves the campus from the request, fills the template context with
 * formatters, then dispatches on the command parameter. Search commands put lists of teachers,
 * groups, programs or rooms into the context. Timetable commands load one session week's
 * classrooms, date each one from the TimetableSession start, and hand the sorted XClassroom list
 * to layoutRows, which uses arrangeRow to pack each weekday row into lines of DClassroom spans
 * that do not overlap. Every slot query filters on the campus field, so doAction must set it
 * before any builder runs.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;
import educate.timetabling.entity.TimetableSession;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lebah.portal.action.AjaxModule;

/**
 * Uses the request and context inherited from AjaxModule throughout. The studentView and
 * teacherView flags choose the landing page when no command is given.
 */
public class ClassroomTimetableModule  extends  AjaxModule{

	/**
	 * Folder prefix joined to every template file name assigned to templateName.
	 */
	private String viewPath = "apps/timetabling/list_classrooms3/";
	/**
	 * Holds the template chosen by the current request. A command that matches no branch leaves it
	 * unchanged, so doAction returns the previous value, or an empty string on a new instance.
	 */
	private String templateName = "";
	DbPersistence db = new DbPersistence();
	/**
	 * One SlotColor instance is shared by every module through the static field and is put into
	 * each request's context as slotColor.
	 */
	private static SlotColor slotColor = SlotColor.getInstance();
	
	/**
	 * Both flags start false, which gives the staff start page. When either is true, the
	 * no-command path shows the logged-in student's or teacher's own current week instead.
	 */
	protected boolean studentView = false;
	protected boolean teacherView = false; 
	/**
	 * Read only in those views: userStudent is passed to buildStudentTimetable, and the id of
	 * userTeacher is passed to buildClassroomListByTeacher.
	 */
	protected Student userStudent;
	protected Teacher userTeacher;
	/**
	 * Set on the student or teacher path to the session containing today. currentWeek is computed
	 * from that session's timetable start, or set to 0 when no session contains today.
	 */
	protected Session currentSession;
	protected int currentWeek;
	
	/**
	 * Refreshed at the start of every doAction and read by every slot query, so the builders
	 * depend on doAction having run first.
	 */
	private Campus campus;
	private State state;
	
	@Override
	public String doAction() {
		
	
		// The campus is resolved before anything else because each builder filters slots by its
		// id.
		campus = UserUtil.getCampus(request, db);
		state = campus.getState();
		
		context.put("campus", campus);
		context.put("state", state);
		context.put("studentView", studentView);
		context.put("teacherView", teacherView);
		
		// The templates receive four formatters: day-month-year dates, 12-hour times with AM/PM,
		// dates prefixed by the weekday, and numbers with thousands grouping and two decimals.
		SimpleDateFormat fd1 = new SimpleDateFormat("dd-MM-yyyy");
		context.put("dateFormat", fd1);		
		SimpleDateFormat fd2 = new SimpleDateFormat("hh:mm a");
		context.put("timeFormat", fd2);
		
		SimpleDateFormat sdf3 = new SimpleDateFormat("E, dd/MM/yyyy");
		context.put("dateFormat3", sdf3);
		
		DecimalFormat nf = new DecimalFormat("#,###,###.00");
		context.put("numFormat",nf);	
		
		
		// ensure these always not exits for every request ...
		context.remove("teacher");
		context.remove("student");
		
		context.put("slotColor", slotColor);
		
		// A missing or empty command falls through to the start-page branch below.
		String command = request.getParameter("command");
		System.out.println(command);
	
		if (command != null && ! "".equals(command) ){
		
			
			// Supplies the week count and current week of the chosen session, for choosing a week.
			if ( "getWeeks".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				putWeekInfo(session);
				
				templateName = viewPath + "weekList.vm";
				
			}
			
			
			else if ( "getClassroomList".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				// Without a week parameter the week is null, and the classes of all weeks are listed.
				String week = request.getParameter("week");
				
				// Slot times go into the context before each timetable view, so slotTimeList and
				// slotTimes sit beside the timetable rows.
				putSlotTimes();
				
				// layoutRows stores its result in the context under timetable. The list itself is
				// not put into the context.
				List classrooms = buildClassroomList(session, week);
				
				layoutRows(classrooms);				
				
				templateName = viewPath + "classroomList.vm";
				
			}
			
			else if ( "filterByTeacher".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				String week = this.getParam("week");
				String teacherId = this.getParam("teacherId");
				
				Teacher teacher = db.find(Teacher.class, teacherId);
				context.put("teacher", teacher);
				
			
				putSlotTimes();
				
				// Unlike the other filters, this builder calls layoutRows itself and returns
				// nothing.
				buildClassroomListByTeacher(session,week,teacherId);
				
				templateName = viewPath + "classroomList.vm";
				
			}
			
			else if ( "filterByStudent".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				String week = this.getParam("week");
				String matricNo = this.getParam("matricNo");
				
				String query = "select s from Student s where s.matricNo = :matricNo";
				Hashtable params = new Hashtable();
				params.put("matricNo", matricNo);
				// Only the first match is used if several students share the matric number.
				List students = db.list(query, params);
				// An unknown matric number leaves student null, and buildStudentTimetable then
				// shows an empty timetable.
				Student student = students.size() > 0 ? (Student) students.get(0) : null;
				context.put("student", student);
				
			
				putSlotTimes();
				
				buildStudentTimetable(session,week, student);
				
				templateName = viewPath + "classroomList.vm";
				
			}
			
			
			else if ( "filterByGroup".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				String week = this.getParam("week");
				String groupId = this.getParam("groupId");
	
				putSlotTimes();
				
				// Keeps only classrooms that have a student subject group in the given faculty
				// group.
				List classrooms = buildClassroomListByGroup(session, week,groupId);
				layoutRows(classrooms);		
				
				templateName = viewPath + "classroomList.vm";
				
			}
			
			
			else if ( "filterByProgram".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				String week = this.getParam("week");
				String programId = this.getParam("programId");
	
				putSlotTimes();
				
				// Matches classrooms through any subject group whose faculty group belongs to the
				// program.
				List classrooms = buildClassroomListByProgram(session, week,programId);
				layoutRows(classrooms);
				
				
				templateName = viewPath + "classroomList.vm";
				
			}
			

			else if ( "filterByRoom".equals(command)){
				
				String sessionId = this.getParam("sessionId");
				Session session = db.find(Session.class, sessionId);
				context.put("session", session);
				
				String week = this.getParam("week");
				String roomId = this.getParam("roomId");
	
	
				putSlotTimes();
				// Keeps only classrooms held in the given room.
				List classrooms = buildClassroomListByRoom(session, week,roomId);
				layoutRows(classrooms);
				
				
				templateName = viewPath + "classroomList.vm";
				
			}
			
			
			
			else if ( "findTeacherByName".equals(command)){
				
				// The search is a case-insensitive substring match. The term is lower-cased and
				// wrapped in % for LIKE against LOWER(name), so "lab" matches "Physics Lab 2". The
				// three searches below follow the same pattern.
				String findName = this.getParam("findName");
				
				String query = "select t from educate.sis.struct.entity.Teacher t where LOWER(t.name) LIKE :findName order by t.name";
				Hashtable params = new Hashtable();
				params.put("findName", "%" + findName.toLowerCase() + "%");
				List teachers = db.list(query, params);
				context.put("teachers", teachers);
				
				templateName = viewPath + "list_teachers.vm";
				
			}

			
			else if ( "findGroupByName".equals(command)){
				
				
				String findGroupName = this.getParam("findGroupName");
				
				
				String query = "select t from educate.timetabling.entity.ClassroomGroupFaculty t where LOWER(t.name) LIKE :findName order by t.name";
				Hashtable params = new Hashtable();
				params.put("findName", "%" + findGroupName.toLowerCase() + "%");
				List groups = db.list(query, params);
				context.put("groups", groups);
				
				templateName = viewPath + "list_groups.vm";
				
			}
			
	
			else if ( "findProgramByName".equals(command)){
				
				
				String findProgramName = this.getParam("findProgramName");
				
				
				String query = "select t from educate.sis.struct.entity.Program t where LOWER(t.name) LIKE :findName order by t.name";
				Hashtable params = new Hashtable();
				params.put("findName", "%" + findProgramName.toLowerCase() + "%");
				List programs = db.list(query, params);
				context.put("programs", programs);
				
				templateName = viewPath + "list_programs.vm";
				
			}
			
			
			else if ( "findRoomByName".equals(command)){
				
				
				String findRoomName = this.getParam("findRoomName");
				
				
				String query = "select t from educate.timetabling.entity.Room t where LOWER(t.name) LIKE :findName order by t.name";
				Hashtable params = new Hashtable();
				params.put("findName", "%" + findRoomName.toLowerCase() + "%");
				List rooms = db.list(query, params);
				context.put("rooms", rooms);
				
				templateName = viewPath + "list_rooms.vm";
				
			}
		
			
		} else { // first main page
			
			// The staff start page lists path-10000 sessions by start date. When there is exactly
			// one, that session, its week count and its current week are put in the context at
			// once.
			if ( !studentView && !teacherView){
				String query = "select s from Session s "
						+ " where s.pathNo = 10000 order by s.startDate";
				
				List sessions = db.list(query);
				
				context.put("sessions", sessions);
				if (sessions.size() == 1){
					Session session = (Session) sessions.get(0);
					putWeekInfo(session);
					context.put("session", session);
					
				}
				
				query = "select g from ClassroomGroupFaculty g order by g.name";
				List groups = db.list(query);
				context.put("groups", groups);
				
				templateName = viewPath + "start.vm";
			
		
			} else if ( studentView ){
				
			
				// The student view shows the current week of the session containing today.
				currentSession = findCurrentSession();
				// Outside every session there is no week, and the timetable stays empty.
				currentWeek = currentSession != null ? computeWeekNumber(currentSession) : 0;
				
				context.put("student", userStudent);				
				putSlotTimes();
				
				if (currentSession != null){
					// The week is passed as a string because each builder converts it back with
					// Integer.valueOf.
					buildStudentTimetable(currentSession, Integer.toString(currentWeek), userStudent);
				}
				

				
				templateName = viewPath + "classroomList.vm";
				
				
			
				
				templateName = viewPath + "start_student.vm";
			
				
			} else if ( teacherView ){
				
				currentSession = findCurrentSession();
				// Likewise empty outside every session, or for a login that is no teacher.
				currentWeek = currentSession != null ? computeWeekNumber(currentSession) : 0;
				
				context.put("teacher", userTeacher);				
				putSlotTimes();
				
																			
				// Both a current session and a teacher are needed; otherwise no timetable is put
				// into the context.
				if (currentSession != null && userTeacher != null){
					buildClassroomListByTeacher(currentSession,Integer.toString(currentWeek),userTeacher.getId());
				}

				
				templateName = viewPath + "classroomList.vm";

				templateName = viewPath + "start_teacher.vm";
				
			}
			// Every start page also receives the session containing today, or null.
			context.put("current_session", findCurrentSession());
			
		}
		
		return templateName;
	}
	
	/**
	 * Counts the session's weeks from its own start and end dates: whole days between them,
	 * divided by 7, plus one. A 69-day span gives 9 + 1 = 10 weeks, and a 70-day span gives 10 + 1
	 * = 11. The current week comes from computeWeekNumber, which counts from the TimetableSession
	 * start instead.
	 */
	private void putWeekInfo(Session session){
		
		Date startDate = session.getStartDate();
		Date endDate = session.getEndDate();
		
		Calendar sd = new GregorianCalendar();
		sd = GregorianCalendar.getInstance();
		sd.setTime(startDate);
		
		Calendar ed = new GregorianCalendar();
		ed = GregorianCalendar.getInstance();
		ed.setTime(endDate);
		
		
		long dd =  ed.getTimeInMillis() - sd.getTimeInMillis();
		// Integer division drops any partial day and then any partial week before the final
		// increment.
		long dayCount = dd / (3600 * 24 * 1000); 
		long week = dayCount  / 7;
		
		week++;
		
		context.put("weeks", (int)week);
		
		int currentWeek = computeWeekNumber(session);
		context.put("currentWeek", currentWeek);
		
	}
	
	/**
	 * Puts the slot times into the context twice: as the list from SlotTimeUtil, and as a map
	 * keyed by posX. If two slot times share a posX, the later one in the list wins the map entry.
	 */
	private void putSlotTimes(){
		
		List slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimes = new HashMap();
		for (Iterator i = slotTimeList.iterator(); i.hasNext(); ){
			SlotTime slotTime = (SlotTime)i.next();
			slotTimes.put(slotTime.getPosX(), slotTime);
		}
		context.put("slotTimes", slotTimes);
		
	}
	
	/**
	 * Returns the first path-10000 session whose date range contains now, or null when none does.
	 * The student and teacher views then show an empty timetable.
	 */
	private Session findCurrentSession(){
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		String query = "select s from Session s "
			+ "where s.pathNo = 10000 and :date "
			+ "between s.startDate and s.endDate";
		
		List sessions = db.list(query, params);
		if (sessions.size() > 0){
			return (Session)sessions.get(0);
		}
		return null;
	}
	

	/**
	 * Lists the distinct campus classrooms of a session, for one week or, when week is null, for
	 * all weeks, and dates each one. The session must have a TimetableSession, because its start
	 * date anchors every day offset. Classrooms without a slot are dropped. The result is sorted
	 * by XClassroom's own ordering. For a single week, start_date and end_date are also set.
	 */
	private List buildClassroomList(Session session, String week){
		
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		
		Date startDate = timetableSession.getStartDate();
		Calendar sd = Calendar.getInstance();
		sd.setTime(startDate);
		
		if (week == null){
			query = "select distinct c from Slot s"
					+ " join s.classrooms c"
					+ " where s.campus.id = '" + campus.getId() + "'"
					+ " and s.slotWeek.session.id = '" + session.getId() + "'"
					+ " order by s.slotWeek.weekNumber, s.posY, s.posX" ;
			
			
		} else {
			
			query = "select distinct c from Slot s"
				+ " join s.classrooms c " 
				+ " where s.campus.id = '" + campus.getId() + "'"
				+ " and s.slotWeek.session.id = '" + session.getId() + "' "
				+ " and s.slotWeek.weekNumber = :week"
				+ " order by s.posY, s.posX" ;
			
		}
		Hashtable params = new Hashtable();
		if (week != null){
			// Only the single-week query has a :week parameter. A non-numeric week makes
			// Integer.valueOf throw NumberFormatException.
			params.put("week", Integer.valueOf(week));
		}
		List classrooms = db.list(query, params);
		List list = new ArrayList();
		for (Iterator i = classrooms.iterator(); i.hasNext(); ){
			Classroom classroom = (Classroom)i.next();
			if ( classroom.getSlot() != null){
				
				Calendar day = Calendar.getInstance();
				day.setTime(sd.getTime());
				
				int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
				// posY is the day within the week; layoutRows reads it as a row from 1 to 7.
				int dayNumber = classroom.getSlot().getPosY();
				
				int totalDay = dayNumber;
				if ( weekNumber != 1){
					// Counts days from the timetable start, with the first day as 1. Week 3 with
					// posY 2 gives (3 - 1) * 7 + 2 = 16. Week 1 gives posY alone, which the same
					// formula would also give.
					totalDay = ((weekNumber - 1) * 7) + dayNumber ;
				}
				
				
				// Moves forward totalDay - 1 days, so day 16 falls 15 days after the start date.
				// The same offset of 15 is stored in the XClassroom.
				day.add(day.DATE, totalDay-1);
				
				list.add(new XClassroom(classroom, day.getTime(), totalDay-1));
			}
		}
		Collections.sort(list);
		
		// set start date and end date; all weeks have none
		if (week != null){
			putWeekDates(timetableSession, Integer.parseInt(week));
		} else {
			context.remove("start_date");
		}
		
		return list;
		
	}

	
	/**
	 * Uses the same dating, sorting and week dates as buildClassroomList, but the week is
	 * required. The distinct select keeps a classroom with several matching groups only once.
	 */
	private List buildClassroomListByGroup(Session session, String week, String groupId){
		
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		
		Date startDate = timetableSession.getStartDate();
		
		Calendar sd = Calendar.getInstance();
		sd.setTime(startDate);
		
		
		query = "select distinct c from Slot s"
			+ " join s.classrooms c" 
			+ " join c.studentSubjectGroups g"
			+ " where s.campus.id = '" + campus.getId() + "'"
			+ " and  s.slotWeek.session.id = '" + session.getId() + "' "
			+ " and g.facultyGroup.id = :groupId "						
			+ " and s.slotWeek.weekNumber = :week"
			+ " order by s.posY, s.posX" ;
			
		Hashtable params = new Hashtable();
		params.put("groupId", groupId);
		params.put("week", Integer.valueOf(week));
		
		List classrooms = db.list(query, params);
		List list = new ArrayList();
		for (Iterator i = classrooms.iterator(); i.hasNext(); ){
			Classroom classroom = (Classroom)i.next();			

			Calendar day = Calendar.getInstance();
			day.setTime(sd.getTime());
				
			int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
			int dayNumber = classroom.getSlot().getPosY();
				
			int totalDay = dayNumber;
			if ( weekNumber != 1){
				totalDay = ((weekNumber - 1) * 7) + dayNumber ;
			}
			
				
			day.add(day.DATE, totalDay-1);
			list.add(new XClassroom(classroom, day.getTime(), totalDay-1));
			
		}
		Collections.sort(list);
		
		// set start date and end date
		putWeekDates(timetableSession, Integer.parseInt(week));
		
		return list;
		
	}
	

	
	/**
	 * Same as the group variant, but matches on the program of each subject group's faculty group.
	 */
	private List buildClassroomListByProgram(Session session, String week, String programId){
		
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		
		Date startDate = timetableSession.getStartDate();
		
		Calendar sd = Calendar.getInstance();
		sd.setTime(startDate);
		
		
		query = "select distinct c from Slot s"
			+ " join s.classrooms c" 
			+ " join c.studentSubjectGroups g"
			+ " where s.campus.id = '" + campus.getId() + "'"
			+ " and  s.slotWeek.session.id = '" + session.getId() + "' "
			+ " and g.facultyGroup.program.id = :programId "						
			+ " and s.slotWeek.weekNumber = :week"
			+ " order by s.posY, s.posX" ;
			
		Hashtable params = new Hashtable();
		params.put("programId", programId);
		params.put("week", Integer.valueOf(week));
		
		List classrooms = db.list(query, params);
		List list = new ArrayList();
		for (Iterator i = classrooms.iterator(); i.hasNext(); ){
			Classroom classroom = (Classroom)i.next();			

			Calendar day = Calendar.getInstance();
			day.setTime(sd.getTime());
				
			int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
			int dayNumber = classroom.getSlot().getPosY();
				
			int totalDay = dayNumber;
			if ( weekNumber != 1){
				totalDay = ((weekNumber - 1) * 7) + dayNumber ;
			}
			
				
			day.add(day.DATE, totalDay-1);
			list.add(new XClassroom(classroom, day.getTime(), totalDay-1));
			
		}
		Collections.sort(list);
		
		// set start date and end date
		putWeekDates(timetableSession, Integer.parseInt(week));
		
		return list;
		
	}
	
	
	/**
	 * Same as the group variant, but matches on the classroom's room id.
	 */
	private List buildClassroomListByRoom(Session session, String week, String roomId){
		
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		
		Date startDate = timetableSession.getStartDate();
		
		Calendar sd = Calendar.getInstance();
		sd.setTime(startDate);
		
		
		query = "select distinct c from Slot s"
			+ " join s.classrooms c" 
			+ " where s.campus.id = '" + campus.getId() + "'"
			+ " and  s.slotWeek.session.id = '" + session.getId() + "' "
			+ " and c.room.id = :roomId "						
			+ " and s.slotWeek.weekNumber = :week"
			+ " order by s.posY, s.posX" ;
			
		Hashtable params = new Hashtable();
		params.put("roomId", roomId);
		params.put("week", Integer.valueOf(week));
		
		List classrooms = db.list(query, params);
		List list = new ArrayList();
		for (Iterator i = classrooms.iterator(); i.hasNext(); ){
			Classroom classroom = (Classroom)i.next();			

			Calendar day = Calendar.getInstance();
			day.setTime(sd.getTime());
				
			int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
			int dayNumber = classroom.getSlot().getPosY();
				
			int totalDay = dayNumber;
			if ( weekNumber != 1){
				totalDay = ((weekNumber - 1) * 7) + dayNumber ;
			}
			
				
			day.add(day.DATE, totalDay-1);
			list.add(new XClassroom(classroom, day.getTime(), totalDay-1));
			
		}
		Collections.sort(list);
		
		// set start date and end date
		putWeekDates(timetableSession, Integer.parseInt(week));
		
		return list;
		
	}

	
	
	/**
	 * Returns today's week counted from the TimetableSession start: whole days elapsed divided by
	 * 7, plus one. Days 0 to 6 give week 1, and day 14 gives week 3. Without a TimetableSession
	 * the result is 1. Before the start, the division truncates toward zero, so 3 days early gives
	 * week 1 and 10 days early gives week 0.
	 */
	private int computeWeekNumber(Session session){
		
		Date startDate = session.getStartDate();
		Date endDate = session.getEndDate();
		
		Calendar sd = new GregorianCalendar();
		sd = GregorianCalendar.getInstance();
		sd.setTime(startDate);
		
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		if (timetableSession != null){
			
		
			startDate = timetableSession.getStartDate();
			sd = GregorianCalendar.getInstance();
			sd.setTime(startDate);
		
			Calendar today = GregorianCalendar.getInstance();
		
			long dd =  today.getTimeInMillis() - sd.getTimeInMillis();
			long days = dd / (3600 * 24 * 1000); 
		
			int weeks = (int) (days / 7);
		
			weeks = weeks + 1;
		
			return weeks;
		
		} else return 1;
		
	}
	
	
	/**
	 * Builds one week's dated classrooms limited to a student's subjects. For each StudentSubject
	 * it loads the sections the student belongs to, then the week's classrooms for that subject. A
	 * classroom is kept only when its section matches one of those sections, so a classroom
	 * without a section is never kept. A null list means no filter and returns every classroom of
	 * the week. It also sets studentAttendance in the context.
	 */
	private List buildClassroomListByStudentSubjects(Session session, String week, List studentSubjects ){
		
	
		context.put("studentAttendance", true);
		
		String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession timetableSession = (TimetableSession) db.get(query);
		
		Date startDate = timetableSession.getStartDate();
		Calendar sd = Calendar.getInstance();
		sd.setTime(startDate);
		
		List classrooms;
		
		Hashtable weekParams = new Hashtable();
		weekParams.put("week", Integer.valueOf(week));
		
		if (studentSubjects != null){
			classrooms = new ArrayList();
			for (Iterator i = studentSubjects.iterator(); i.hasNext(); ){
				StudentSubject  studentSubject = (StudentSubject)i.next();
				System.out.println("subject code = " + studentSubject.getSubject().getCode());
				
				String subjectId = studentSubject.getSubject().getId();
				String query2 = "select cs from StudentSubject ss join ss.classroomSections cs "
					+ " where ss.id = '" + studentSubject.getId() + "'";
				List classroomSections = db.list(query2);
				
				String query3 = "select c from Slot s"
					+ " join s.classrooms c"
					+ " where  s.campus.id = '" + campus.getId() + "'"
					+ " and  s.slotWeek.session.id = '" + session.getId() + "' "
					+ " and c.subject.id = '" + subjectId + "' "						
					+ " and s.slotWeek.weekNumber = :week"
					+ " order by s.posY, s.posX" ;
				
				List classroomList = db.list(query3, weekParams);
				for (Iterator j = classroomList.iterator(); j.hasNext(); ){
					Classroom classroom = (Classroom)j.next();
				
					for (Iterator k = classroomSections.iterator(); k.hasNext(); ){
						ClassroomSection classroomSection = (ClassroomSection)k.next();
						// Nothing removes duplicates here, so a section listed twice for one
						// subject adds the same classroom twice.
						if ( classroom.getClassroomSection() != null && classroom.getClassroomSection().getId().equals(classroomSection.getId())){
							classrooms.add(classroom);
						}
					}
				}
			}
				
				
		} else {
			String query3 = "select c from Slot s join s.classrooms c"
				+ " where s.campus.id = '" + campus.getId() + "'"
				+ " and   s.slotWeek.session.id = '" + session.getId() + "' "
				+ " and s.slotWeek.weekNumber = :week"
				+ " order by s.posY, s.posX" ;
		
			classrooms = db.list(query3, weekParams);
		}
		
		// Ordered first by ClassroomSlotComparator, then wrapped and sorted again by XClassroom's
		// own ordering, which sets the final order.
		Collections.sort(classrooms, new ClassroomSlotComparator());
		
		List classroomList = new ArrayList();
		for (Iterator i = classrooms.iterator(); i.hasNext(); ){
			
			Classroom classroom = (Classroom)i.next();
			
			Calendar day = Calendar.getInstance();
			day.setTime(sd.getTime());
			
			int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
			int dayNumber = classroom.getSlot().getPosY();
			
			int totalDay = dayNumber;
			if ( weekNumber != 1){
				totalDay = ((weekNumber - 1) * 7) + dayNumber ;
			}
			
			
			day.add(day.DATE, totalDay-1);
			
			classroomList.add(new XClassroom(classroom, day.getTime(), totalDay-1));
		}
		Collections.sort(classroomList);

		// set start date and end date
		putWeekDates(timetableSession, Integer.parseInt(week));
		
		
		
		return classroomList;
		
	}
	
	
/**
 * Selects classrooms where the teacher is either the main teacher or a co-teacher.
 */
private void buildClassroomListByTeacher(Session session, String week, String teacherId){
		
	
	
	
	String query = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
	TimetableSession timetableSession = (TimetableSession) db.get(query);
	
	Date startDate = timetableSession.getStartDate();
	Calendar sd = Calendar.getInstance();
	sd.setTime(startDate);
	
		
			// The left join keeps classrooms that have no co-teachers, so the main-teacher test
			// can still match them. The distinct select removes repeats when several co-teachers
			// join one classroom. The week is required and must be numeric.
			query = "select distinct c from Slot s"
				+ " join s.classrooms c"
				+ " left join c.coTeachers t"
				+ " where s.campus.id = '" + campus.getId() + "'"
				+ " and  s.slotWeek.session.id = '" + session.getId() + "'"
				+ " and (c.teacher.id = :teacherId or t.id = :teacherId ) "					
				+ " and s.slotWeek.weekNumber = :week"
				+ " order by s.posY, s.posX" ;
			
		Hashtable params = new Hashtable();
		params.put("teacherId", teacherId);
		params.put("week", Integer.valueOf(week));
		
		List classrooms = db.list(query, params);

	List list = new ArrayList();
	for (Iterator i = classrooms.iterator(); i.hasNext(); ){
		Classroom classroom = (Classroom)i.next();			

		Calendar day = Calendar.getInstance();
		day.setTime(sd.getTime());
			
		int weekNumber = classroom.getSlot().getSlotWeek().getWeekNumber();
		int dayNumber = classroom.getSlot().getPosY();
			
		int totalDay = dayNumber;
		if ( weekNumber != 1){
			totalDay = ((weekNumber - 1) * 7) + dayNumber ;
		}
		
			
		day.add(day.DATE, totalDay-1);
		list.add(new XClassroom(classroom, day.getTime(), totalDay-1));
		
	}
	Collections.sort(list);
	
	// set start date and end date
	putWeekDates(timetableSession, Integer.parseInt(week));
	
	// Results reach the caller only through the timetable entry that layoutRows puts in the
	// context.
	layoutRows(list);
	
	
}



	/**
	 * Fills the timetable rows for one student and week. It reads the week's campus slots ordered
	 * by date, then uses the first and last slot dates to find the student's StudentStatus whose
	 * session spans them. That status's subjects filter the classrooms.
	 */
	private void buildStudentTimetable(Session session, String week, Student student ){
		
		
		// compute position(x and y) for layout
		// then arrange it in groups of classroom sized lists
		
		String query = "select s from Slot s where s.campus.id = '" + campus.getId() + "'"
			+ " and  s.slotWeek.session.id = '" + session.getId() + "' "
			+ " and s.slotWeek.weekNumber = :week"
			+ " order by s.slotDate, s.posX" ;
		
		Hashtable slotParams = new Hashtable();
		slotParams.put("week", Integer.valueOf(week));
		
		List slots = db.list(query, slotParams);
		List classrooms = null;
		
		// The student's registration is looked up with the first and last slot dates of the week,
		// after ordering by slotDate. Without any slots or a student the timetable is empty.
		if (slots.size() > 0 && student != null){
		
			Date date1 = ((Slot)slots.get(0)).getSlotDate();
			Date date2 = ((Slot)slots.get(slots.size()-1)).getSlotDate();

			
			
			// check student's registration
			Hashtable params = new Hashtable();
			params.put("date1", date1);
			params.put("date2", date2);

			
			// Both dates must fall inside the status session: date1 on or after its start and
			// date2 on or before its end. A null result would list every classroom of the week,
			// because the next method treats null as no filter.
			String query2 = "select subjs from StudentStatus st join st.studentSubjects subjs "
				+ " where :date1 >= st.session.startDate " 
				+ " and :date2 <= st.session.endDate"
				+ " and st.student.id = '" + student.getId() + "'" ;
			
			
			
			classrooms = buildClassroomListByStudentSubjects(session, week, db.list(query2, params));
			
		}
		
		
		
		else {
		
		classrooms = new ArrayList();
		
		}
		
		
		// Runs even for an empty list, so the template always receives seven rows, each with no
		// lines.
		layoutRows(classrooms);

		
	}
	
	
	/**
	 * Puts a Hashtable under timetable that maps Integer rows 1 to 7 to the lines arrangeRow
	 * builds for that posY. A classroom whose posY is outside 1 to 7 appears in no row. The list
	 * must hold XClassroom objects.
	 */
	private void layoutRows(List list){
		
		Hashtable timetable_data = new Hashtable();
		context.put("timetable", timetable_data);
		
		int i = 1;
		while( i < 8){
			List rowCls = arrangeRow(list, i);
			
			timetable_data.put(i, rowCls);
			i++;
		}
			
		
	}
	
	/**
	 * Returns one row's classrooms packed into lines in which no two spans overlap. A span starts
	 * at the classroom's posX and covers the slot count of its section's classroom type. Without a
	 * section, the span covers only its starting slot.
	 */
	private static List arrangeRow(List list, int row){
		
		
		List rowList = new ArrayList();
		
		for (Iterator j = list.iterator(); j.hasNext(); ){
			
			XClassroom xclassroom = (XClassroom) j.next();
			
			int posY = xclassroom.getClassroom().getSlot().getPosY();
			if (posY == row){
				
				rowList.add(xclassroom);
				
			}
		}
		

		List gr = new ArrayList();
		for (Iterator i = rowList.iterator(); i.hasNext(); ){
		
			XClassroom xc = (XClassroom) i.next();
		
			int posX = xc.getClassroom().getSlot().getPosX();
			int totalSlot = 0;
			int endSlot = posX;
			// Without a section, totalSlot stays 0 and endSlot stays at posX.
			if ( xc.getClassroom().getClassroomSection() != null){
				totalSlot = xc.getClassroom().getClassroomSection().getClassroomType().getSlotCount();
				endSlot = posX + (totalSlot - 1);
				
			}

			
			// Of a combined classroom, only the part with combineSlotNo 1 is placed in the row;
			// the other combined parts are left out.
			if ( xc.getClassroom().getCombined() && xc.getClassroom().getCombineSlotNo() == 1 ){
			
				DClassroom dClassroom = new DClassroom(posX, endSlot, xc.getClassroom());
				gr.add(dClassroom);
				
			} else if ( ! xc.getClassroom().getCombined() ){
				
				DClassroom dClassroom = new DClassroom(posX, endSlot, xc.getClassroom());
				gr.add(dClassroom);				
			}
			
			
		}
		int totalClass = gr.size();
		int totalMarked = 0;
		List groups = new ArrayList();
		
		// Packs greedily. Each pass walks the spans in list order and takes every unplaced span
		// that begins after the last taken end; that set becomes one line. Spans 1-2, 2-3 and 3-4
		// give the lines [1-2, 3-4] and then [2-3]. Because hi starts at 0, begin slots are
		// expected to be 1 or more.
		while(totalMarked < totalClass){
		
			
			int hi = 0;
			List group = new ArrayList();
			for (Iterator j = gr.iterator(); j.hasNext(); ){
				DClassroom dc = (DClassroom)j.next();
				if (dc.getFlag() == 0){
					if ( dc.getBeginSlot() > hi){
						group.add(dc);
						dc.setFlag(1);
						hi = dc.getEndSlot();
						totalMarked++;
						
					} 
				}
			}
		
			
			
			groups.add(group);
		}
		return groups;
		
	}
	
	/**
	 * Runs on its own: it loads a fixed session id and week 33, builds the classroom list, and
	 * prints row 1 packed with the same logic as arrangeRow. Each line starts with "> ", and each
	 * span prints as begin-end, slot count, subject code and section name.
	 */
	public static void main(String[] args) {
		
		
		DbPersistence db = new DbPersistence();
		ClassroomTimetableModule module = new ClassroomTimetableModule();
		
		String sessionId = "2013"; 
		Session session = db.find(Session.class, sessionId);

		
		String week = "33";
		
		List classrooms = module.buildClassroomList(session, week);
		
		int i = 1;
		
			List rowList = new ArrayList();
			
			for (Iterator j = classrooms.iterator(); j.hasNext(); ){
				
				XClassroom xclassroom = (XClassroom) j.next();
				
				int posY = xclassroom.getClassroom().getSlot().getPosY();
				if (posY == i){
					
					rowList.add(xclassroom);
					
				}
			}
			
			
			List gr = new ArrayList();
			for (Iterator x = rowList.iterator(); x.hasNext(); ){
				
				XClassroom xc = (XClassroom) x.next();
			
				int posX = xc.getClassroom().getSlot().getPosX();
				int totalSlot =  xc.getClassroom().getClassroomSection().getClassroomType().getSlotCount();
				int endSlot = posX + (totalSlot - 1);
				
				if ( xc.getClassroom().getCombined() && xc.getClassroom().getCombineSlotNo() == 1 ){
				
					DClassroom dClassroom = new DClassroom(posX, endSlot, xc.getClassroom());
					gr.add(dClassroom);
					
				} else if ( ! xc.getClassroom().getCombined() ){
					
					DClassroom dClassroom = new DClassroom(posX, endSlot, xc.getClassroom());
					gr.add(dClassroom);
					
				}
				
				
			}
			
			int totalClass = gr.size();
			int totalMarked = 0;
			List groups = new ArrayList();
			
			while(totalMarked < totalClass){
			
				
				int hi = 0;
				List group = new ArrayList();
				for (Iterator j = gr.iterator(); j.hasNext(); ){
					DClassroom dc = (DClassroom)j.next();
					if (dc.getFlag() == 0){
						if ( dc.getBeginSlot() > hi){
							group.add(dc);
							dc.setFlag(1);
							hi = dc.getEndSlot();
							totalMarked++;
							
						} 
					}
				}
			
				
				
				groups.add(group);
			}
			
			for (Iterator d = groups.iterator(); d.hasNext(); ){
				
				List dd = (List)d.next();
				System.out.print( "> ");
				for (Iterator a2 = dd.iterator(); a2.hasNext(); ){
					
					DClassroom cc = (DClassroom)a2.next();
					System.out.println(cc.getBeginSlot() + "-" + cc.getEndSlot() + ", " + cc.getTotalSlot() + ", " + cc.getClassroom().getSubject().getCode() + " " +cc.getClassroom().getClassroomSection().getName());
				}
			}
		
	}
	
	
	
	/**
	 * Sets start_date to the TimetableSession start plus (week - 1) * 7 days, and end_date to six
	 * days later. With the start as day 1, week 3 spans days 15 to 21. A week of 1 or less keeps
	 * the start date. Adding to DAY_OF_WEEK on a GregorianCalendar moves the date by that many
	 * days.
	 */
	private void putWeekDates(TimetableSession timetableSession, int week){
		
		Date startDate = timetableSession.getStartDate();
		Calendar sd = GregorianCalendar.getInstance();
		sd.setTime(startDate);
		
		if (week > 1){
			sd.add(sd.DAY_OF_WEEK, (week - 1)*7);
		}
		
		context.put("start_date", sd.getTime());
		
		Calendar ed = GregorianCalendar.getInstance();
		ed.setTime(sd.getTime());
		ed.add(ed.DAY_OF_WEEK, 6);
		context.put("end_date", ed.getTime());
		
		
	}
	
}
