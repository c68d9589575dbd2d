/*
 * Renders a printable timetable for one week of a session as a grid of slots read from that week's
 * SlotWeek. doTemplate resets the context and loads the campus. resolveTemplatePath then decodes
 * the semicolon-separated encodeParam into the instance fields, picks the session and week, and
 * calls populateContext. populateContext loads the filter entities, puts the week's dates in the
 * context, and picks one of three grid builders: every slot, only slots matching a subject,
 * section, room or teacher, or the slots of one student's subjects. resolveTemplatePath returns
 * timetable.vm on every path.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.module.SessionUtil;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.TimetableSession;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import lebah.portal.velocity.VTemplate;

import org.apache.velocity.Template;

public class PrintTimeTableModule extends VTemplate {

	private String templatePath;
	private DbPersistence persistence;
	private static SlotColor slotColor = SlotColor.getInstance();
	
	/**
	 * Request filters decoded from encodeParam and reset to empty before each decode; an empty
	 * value means that filter is off.
	 */
	private String sessionId = "";
	private String weekNumber = "";
	private String subjectId = "";
	private String sectionId = "";
	private String roomId = "";
	private String teacherId = "";
	private String studentId = "";
	
	/**
	 * Used only when buildSlotGrid has to create a missing SlotWeek through
	 * SlotUtil.updateSlotWeek.
	 */
	private int slotsPerDay = 25;
	
	/**
	 * Loaded in doTemplate before the template path is resolved; buildSlotGrid passes it on when
	 * it creates a SlotWeek.
	 */
	private Campus campus;

	public PrintTimeTableModule() {
		templatePath = "apps/timetabling/print";
		persistence = new DbPersistence();
	}

	@Override
	public Template doTemplate() {

		setShowVM(false);

		// Entities from an earlier render are removed, so a filter not given in this request
		// leaves nothing stale for the template.
		context.remove("subject");
		context.remove("section");
		context.remove("room");
		context.remove("teacher");
		context.remove("student");
		
		context.put("slotColor", slotColor);
		context.put("path", templatePath);
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("numFormat", new DecimalFormat("#,###,###.00"));
		
		// This must run before resolveTemplatePath, because building the grid can need the campus.
		campus = UserUtil.getCampus(request, persistence);

		return engine.getTemplate(resolveTemplatePath());
	}

	private String resolveTemplatePath() {

		String params = getParam("encodeParam");
		System.out.println("params="+params);
		
		List list = new ArrayList();
		sessionId = weekNumber = subjectId = sectionId = roomId = teacherId = studentId = "";
		int index = 0;
		// StringTokenizer skips empty tokens, so "S1;;SUB" yields two tokens and SUB lands in
		// weekNumber; every position up to the last one used must be non-empty.
		StringTokenizer st = new StringTokenizer(params,";");
		while (st.hasMoreElements()) {
			String string = st.nextToken();
			System.out.println(index++ +"="+string);
			list.add(string);
		}
		
		// Positions 0 to 6 are session, week, subject, section, room, teacher and student; an
		// absent position throws from get and leaves that field empty.
		try{ sessionId = (String)list.get(0); } catch(Exception e){}
		try{ weekNumber = (String)list.get(1); } catch(Exception e){}
		try{ subjectId = (String)list.get(2); } catch(Exception e){}
		try{ sectionId = (String)list.get(3); } catch(Exception e){}
		try{ roomId = (String)list.get(4); } catch(Exception e){}
		try{ teacherId = (String)list.get(5); } catch(Exception e){}
		try{ studentId = (String)list.get(6); } catch(Exception e){}
		
		System.out.println("sessionId = " + sessionId);
		System.out.println("weekNumber = " + weekNumber);
		
		if (sessionId != null && !"".equals(sessionId)) {
			
			Session session = persistence.find(Session.class, sessionId);
			// With a session but no week, week 1 is shown.
			if (weekNumber == null || "".equals(weekNumber)) {
				weekNumber = "1";	// set to first week
			}
			populateContext(session, weekNumber);
			
		} else {
			// Without a session id, the current session is used. The week is counted from the
			// TimetableSession start date to today, and it stays 1 when there is no
			// TimetableSession.
			SessionUtil sessionUtil = new SessionUtil();
			Session session = sessionUtil.getCurrentSession(0);
			Date sesStartDate = session.getStartDate();		// session start date
			Date sesEndDate = session.getEndDate();			// session end date
			
			Calendar gcStart = new GregorianCalendar();
			gcStart = GregorianCalendar.getInstance();
			gcStart.setTime(sesStartDate);
			
			// The calendar which is set to start-date  in timetable-session 
			Calendar gcTimetableStart;
			
			// Determine the current week number of the timetable session
			int theWeekNumber = 1;
			TimetableSession timetableSession = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId()+"'");
			if (timetableSession != null) {
				Date date = timetableSession.getStartDate();
				gcTimetableStart = GregorianCalendar.getInstance();
				gcTimetableStart.setTime(date);
				
				// Calculate the number of weeks elapsed since the timetable start
				Calendar currentDate = GregorianCalendar.getInstance();
				long timeDiff = currentDate.getTimeInMillis() - gcTimetableStart.getTimeInMillis();
				// Partial days and weeks are truncated: a start 20 days ago gives daysDiff 20,
				// weeks 2 and week number 3.
				long daysDiff = timeDiff / (1000 * 60 * 60 * 24);
				long weeks = daysDiff / 7;
				theWeekNumber = (int)weeks + 1;
				
			}
			
			weekNumber = Integer.toString(theWeekNumber);
			populateContext(session, weekNumber);
			
		}

		return templatePath + "/timetable.vm";
	}
	
	private void populateContext(Session session, String wk) {
		
		// Each filter entity is put in the context only when its id is non-empty; doTemplate has
		// already removed the others.
		if (!"".equals(subjectId)) {
			Subject s = persistence.find(Subject.class, subjectId);
			context.put("subject", s);
		}
		
		if (!"".equals(sectionId)) {
			SubjectSection s = persistence.find(SubjectSection.class, sectionId);
			context.put("section", s);
		}
		if (!"".equals(roomId)) {
			Room r = persistence.find(Room.class, roomId);
			context.put("room", r);
		}

		if (!"".equals(teacherId)) {
			Teacher s = persistence.find(Teacher.class, teacherId);
			context.put("teacher", s);
		}
		
		Student student = null;
		if (!"".equals(studentId)) {
			student = persistence.find(Student.class, studentId);
			context.put("student", student);
		}
		
		context.put("week_number", wk);
		context.put("selected_session", session);
		
		Date sesStartDate = session.getStartDate();		// session start date
		Date sesEndDate = session.getEndDate();			// session end date
		
		Calendar gcStart = new GregorianCalendar();
		gcStart = GregorianCalendar.getInstance();
		gcStart.setTime(sesStartDate);
		
		Calendar gcEnd = new GregorianCalendar();
		gcEnd = GregorianCalendar.getInstance();
		gcEnd.setTime(sesEndDate);
		
		// we need to determine the number of weeks in this session
		long timeDiff = gcEnd.getTimeInMillis() - gcStart.getTimeInMillis();
		long daysDiff = timeDiff / (1000 * 60 * 60 * 24);
		
		// The number of weeks offered is the whole weeks between session start and end, plus one;
		// e.g. 100 days gives 14 + 1 = 15.
		long weeks = daysDiff / 7;
		context.put("weeks", (int)(weeks+1));
		
		// Calculate the start-date and end-date for this selected week-number
		int intWeek = Integer.parseInt(wk);
		// The calendar which is set to start-date  in timetable-session 
		Calendar gcTimetableStart;
		String ses_id =  session.getId();
		
		// check if the week1Start date exists for this timetable-session
		TimetableSession timetableSession =  (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + ses_id +"'");
		
		// The week's dates come only from the TimetableSession start date; without one, both dates
		// are taken out of the context.
		if (timetableSession != null) {

			Date startDate = timetableSession.getStartDate();
		
			// Calculate start-date for this week
			gcTimetableStart = GregorianCalendar.getInstance();
			gcTimetableStart.setTime(startDate);
		
			// Week n starts (n - 1) * 7 days after the timetable start, e.g. week 3 starts 14 days
			// later; adding to DAY_OF_WEEK moves the date by whole days.
			if (intWeek > 1) {
				int daysInWeek = 7;
				gcTimetableStart.add(Calendar.DAY_OF_WEEK, (intWeek - 1) * daysInWeek);
			}
			Date weekStartDate = gcTimetableStart.getTime();
			context.put("start_date",  weekStartDate);
		
				
			// Calculate end-date for this week
			Calendar gcTimetableEnd = GregorianCalendar.getInstance();
			gcTimetableEnd.setTime(gcTimetableStart.getTime());
			// The end date is six days after the week start, which spans seven days inclusive.
			gcTimetableEnd.add(Calendar.DAY_OF_WEEK, 6);
			Date weekEndDate = gcTimetableEnd.getTime();
			context.put("end_date", weekEndDate);
		} else {
			System.out.println("Start Date not set!");
			context.remove("start_date");
			context.remove("end_date");
		}
		
		// The text "null" counts as an empty id when the grid is chosen below.
		if ("null".equals(studentId)) studentId = "";
		if ("null".equals(subjectId)) subjectId = "";
		if ("null".equals(sectionId)) sectionId = "";
		if ("null".equals(roomId)) roomId = "";
		if ("null".equals(teacherId)) teacherId = "";
		
		List slotList;
		
		// A student filter overrides the others; otherwise the other four only decide between the
		// full grid and the filtered grid.
		if ("".equals(studentId)) {
			// highlight specific subject/section/room/teacher
			if ("".equals(subjectId) && "".equals(sectionId) && "".equals(roomId) && "".equals(teacherId)) {
				
				slotList = buildSlotGrid(session, Integer.parseInt(wk));
				context.put("slot_list", slotList);
				
				
			} else {
				
				slotList = buildFilteredSlotGrid(session.getId(), wk, subjectId, sectionId, roomId, teacherId);
				context.put("slot_list", slotList);
				
			}
			
		} else {
			
			// display slots for specific student
			String ses_Id = session.getId();
			 
			// The student's subjects for this session come from their StudentStatus, using the
			// Student loaded above from studentId.
			slotList = buildStudentSlotGrid(ses_Id, Integer.parseInt(wk),persistence.list("select subjs from StudentStatus st join st.studentSubjects subjs " +
					"where st.session.id = '" + ses_Id + "' and st.student.id = '" + student.getId() + "'"));
				
			context.put("filterStudentId", student.getId());
			context.put("slot_list", slotList);
			
			
		}
	}
	
	/**
	 * Builds the grid to show class slots.
	 * 
	 * @return List containing all slots, grouped by row.
	 */
	private List buildSlotGrid(Session session, int weekNumber) {
		
		// remove older filter information...
		context.remove("filtered");
		
		// Do we have SlotWeek for this weekNumber?
		SlotWeek slotWeek;
		// Unlike the filtered builders, a missing SlotWeek is created through
		// SlotUtil.updateSlotWeek for the campus rather than leaving the grid empty.
		String qu = "select sw from SlotWeek sw where sw.session.id = '" + session.getId() +"'" +
						" and sw.weekNumber = " + weekNumber;
		slotWeek = (SlotWeek)persistence.get(qu);
		
		if(slotWeek == null){
			slotWeek = SlotUtil.updateSlotWeek(session, campus, weekNumber, slotsPerDay);
		}
		
		
		
		List slotList = new ArrayList();
		
		// There are seven rows for posY 1 to 7. Each row is the list of that row's Slot entities
		// sorted by posX, not the XSlot cells the filtered builders produce.
		for(int y=1;y<8;y++){
			String query = "select s from Slot s where s.posY = " + y + " " +
							"and s.slotWeek.id = '" + slotWeek.getId() + "' " +
							"order by s.posX";
			
			List list = persistence.list(query);
			slotList.add(list);
		}
		
		return slotList;
	}
	
	/**
	 * Builds the grid to show class slots based on filter (e.g. subject, room, etc)
	 * 
	 * @return List containing all slots, grouped by row.
	 */
	private List buildFilteredSlotGrid(String sessionId, String weekNumber, String subjectId, String sectionId, String roomId, String teacherId) {
		
		// Marks the grid as filtered for the template; buildSlotGrid removes the mark again.
		context.put("filtered", true);
		
		List listOfAllMainRooms = new ArrayList();
		if (roomId != null && !"".equals(roomId)) {
			// collect the combined rooms that contain this room, e.g. Hall-A and HallB is combined into Hall-AB
			Room room = persistence.find(Room.class, roomId);
			// find main rooms
			List roomList = persistence.list("select r from educate.timetabling.entity.Room r where r.combined = 1");
			Iterator iter = roomList.iterator();
			while(iter.hasNext()){
				Room cRoom = (Room) iter.next();
				if (cRoom.getCombinedRooms().contains(room) == true) {
					listOfAllMainRooms.add(cRoom);
				}
			}
		}
		
		
		// Do we have SlotWeek for this weekNumber?
		SlotWeek slotWeek;
		
		String qu = "select sw from SlotWeek sw where sw.session.id = '" + literal(sessionId) +"'" +
					" and sw.weekNumber = " + Integer.parseInt(weekNumber);
		
		slotWeek = (SlotWeek)persistence.get(qu);
		
		List slotList = new ArrayList();
		
		// Without a SlotWeek for that week, an empty list is returned and no rows are drawn.
		if (slotWeek != null) {
			for(int colY = 1; colY < 8;colY++) {
				// distinct removes the duplicate rows the co-teacher join can produce, and the
				// left join keeps classes that have no co-teacher.
				String queryString = "select distinct c from Slot s join s.slotClassrooms c left join c.classroom.coTeachers ct " +
							" where s.slotWeek.id = '" + slotWeek.getId() +"'"+
							" and s.posY = "+colY+" ";
				if (subjectId != null && !"".equals(subjectId)) {
					queryString += " and c.classroom.subject.id = '"+literal(subjectId)+"' ";
				}
				if (sectionId != null && !"".equals(sectionId)) {
					queryString += " and c.classroom.classroomSection.id = '"+literal(sectionId)+"' ";
				}
				if (roomId != null && !"".equals(roomId)) {
					// The room test becomes an OR over the room and every combined room containing
					// it, so a class booked in hall AB also shows when hall A is filtered.
					if (listOfAllMainRooms.size() != 0) {
						queryString += " and (c.classroom.room.id = '"+literal(roomId)+"' ";
						for (Iterator rm = listOfAllMainRooms.iterator(); rm.hasNext();) {
							Room r = (Room) rm.next();
							queryString += " or c.classroom.room.id = '"+r.getId()+"' ";
						}
						queryString += ") ";
					} else {
						queryString += " and c.classroom.room.id = '"+literal(roomId)+"' ";
					}
				}
				// The teacher test opens a parenthesis here and closes it in the next block under
				// the same condition, so the pair always matches and either the main teacher or a
				// co-teacher qualifies.
				if (teacherId != null && !"".equals(teacherId)) {
					queryString += " and ( c.classroom.teacher.id = '"+literal(teacherId)+"' ";
				}
				
				if (teacherId != null && !"".equals(teacherId)) {
					queryString += " or ct.id = '"+literal(teacherId)+"' )";
				}
				
				queryString += " order by s.posX";
			
				List preSlots = persistence.list(queryString);
				
				List rxSlot = new ArrayList();
				// Each row gets 13 cells for posX 1 to 13. Every slot classroom at a position is
				// added to that cell, and the cell takes the slot's id. A cell with no match keeps
				// only its position.
				for(int i=1;i<14;i++){
					XSlot xSlot = new XSlot(i,colY);
					rxSlot.add(xSlot);
					for (Iterator it = preSlots.iterator(); it.hasNext();) {
						SlotClassroom sc = (SlotClassroom) it.next();
						if (sc.getSlot().getPosX() == i) {
							// put slot classrooms into xslot
							xSlot.setId(sc.getSlot().getId());
							xSlot.getSlotClassrooms().add(sc);
						}
					}
				}
				slotList.add(rxSlot);
			}
		}
		
		return slotList;
	}
	
	/**
	 * Builds the grid to show class slots of the subjects a student is enrolled in.
	 * 
	 * @param studentSubjects the student's subjects for the session
	 * @return List containing all slots, grouped by row.
	 */
	private List buildStudentSlotGrid(String sessionId, int weekNumber, List studentSubjects) {
		
		context.put("filtered", true);
		// Do we have SlotWeek for this weekNumber?
		SlotWeek slotWeek;
		slotWeek = (SlotWeek)persistence.get("select sw from SlotWeek sw where sw.session.id = '" + sessionId +"'" +
											" and sw.weekNumber = " + weekNumber);
		
		
		List slotList = new ArrayList();
		
		if (slotWeek != null) {
			for(int colY = 1; colY < 8;colY++) {
				List preSlots = new ArrayList();
				// One query runs per enrolled subject per row, and the results are appended
				// together; entries lacking a subject or a section are skipped.
				for (Iterator i = studentSubjects.iterator(); i.hasNext();) {
					StudentSubject studentSubject = (StudentSubject) i.next();
					if (studentSubject.getSubject() == null || studentSubject.getSection() == null)
						continue;
					String subjectId = studentSubject.getSubject().getId();
					String queryString = "select c from Slot s join s.slotClassrooms c " +
							"where s.slotWeek.id = '" + slotWeek.getId() +"'"+
							" and s.posY = "+colY+" ";
					
					queryString += " and c.classroom.subject.id = '"+subjectId+"' ";
					// only the classes of the classroom sections the student is placed in
					queryString += " and c.classroom.classroomSection in (select cs from StudentSubject ss join ss.classroomSections cs where ss.id = :studentSubjectId)";
					// The student-subject id is bound as a named parameter, while the other values
					// are concatenated into the query.
					Hashtable params = new Hashtable();
					params.put("studentSubjectId", studentSubject.getId());
					
					preSlots.addAll(persistence.list(queryString, params));
				}
				
				List rxSlot = new ArrayList();
				// The row is added before its cells are filled and uses the same 13-cell layout as
				// the filtered grid.
				slotList.add(rxSlot);
				for(int i=1;i<14;i++){
					XSlot xSlot = new XSlot(i,colY);
					rxSlot.add(xSlot);
					for (Iterator it = preSlots.iterator(); it.hasNext();) {
						SlotClassroom sc = (SlotClassroom) it.next();
						if (sc.getSlot().getPosX() == i) {
							// put slot classrooms into xslot
							xSlot.setId(sc.getSlot().getId());
							xSlot.getSlotClassrooms().add(sc);
						}
					}
				}
			}
		}
		
		return slotList;
	}
	
	/**
	 * Doubles each single quote so the value stays inside its quoted literal; null stays null.
	 */
	private static String literal(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
}
