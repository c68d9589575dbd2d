/*
 * Serves the timetabling screens: doAction reads the request's command parameter, runs one handler
 * that places, moves, edits, deletes, reorders, copies, empties or undoes classes, or loads lookup
 * and filtered views, then fills the shared context and returns a Velocity template path.
 * Timetable cells are Slot rows addressed by campus, SlotWeek, posX (time column) and posY (day
 * row 1 to 7). A class whose ClassroomType slotCount exceeds one is stored as one Classroom and
 * SlotClassroom per cell, reached by stepping posX forward from the first cell. Placements and
 * moves test each cell with TimetableConflict before writing anything.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.StudentRegistrationUtil;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.module.ProgramUtil;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.EquivalentSubjectGroup;
import educate.timetabling.entity.FailedClassroomTemplate;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.State;
import educate.timetabling.entity.StudentSubjectGroup;
import educate.timetabling.entity.TimetableSession;

import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lebah.db.UniqueID;
import lebah.portal.action.AjaxModule;
import lebah.util.DateUtil;
import lebah.util.Util;
import lombok.SneakyThrows;

import org.apache.commons.codec.net.URLCodec;

/**
 * request, context and getParam are not declared in this class, so they come from AjaxModule;
 * every handler below reads parameters through them and writes its results into context for the
 * template that doAction returns.
 */
public class SetupTimeTableModule extends AjaxModule {
	/**
	 * Directory prefix that each handler joins with a template file name, for example viewPath +
	 * "/div_slot.vm" for the single-cell partial view.
	 */
	private String viewPath = "apps/timetabling";
	/**
	 * Each handler overwrites this with the template it needs. Because it is an instance field, a
	 * command branch that sets no template returns whatever value the field already holds, either
	 * "default.vm" or the template set by an earlier call on the same instance.
	 */
	private String viewTemplate = "default.vm";
	
	/**
	 * One DbPersistence per module instance, used for every query below. Writes are wrapped in
	 * db.begin() and db.commit() pairs, and several methods open more than one such pair in a row.
	 */
	private DbPersistence db = new DbPersistence();
	/**
	 * Holds the last failure text, taken from TimetableConflict.getConflictMessage,
	 * RoomUtil.getFailedMessage or the literal "Not Enough Slot!", before it is copied into the
	 * context under "message" or "conflictMessage".
	 */
	private String conflictMessage = "";
	/**
	 * These are static and so shared by every instance and request. A placement refused for its
	 * students or teachers leaves them here by slot.
	 */
	private static Map conflictStudents;
	/**
	 * This class only ever adds to the two maps with putAll, so an entry for a slot id stays until
	 * a later putAll for the same key replaces it.
	 */
	private static Map conflictTeachers;
	
	protected String defaultViewType;
	/**
	 * This class only reads viewMode and studentMode. With both false, the start page loads no
	 * timetable and show_timetable loads the editable one; studentMode also makes filterTimetable
	 * and filterStudentTimetable take the student from the login name.
	 */
	protected boolean viewMode = false;
	protected boolean viewCurrent = false;
	protected boolean studentMode = false;
	private boolean ready = false;
	
	/**
	 * Set at the start of each doAction from UserUtil.getCampus; almost every Slot, SlotClassroom
	 * and ClassroomTemplate query below is scoped by campus.getId(), so the helper methods depend
	 * on doAction having run first.
	 */
	private Campus campus;
	private State state;
	
	static {
		System.out.println("## Initializing Timetabling...");
		conflictStudents = new HashMap();
		conflictTeachers = new HashMap();
	}
	
	public SetupTimeTableModule(){
		super();
	}

	/**
	 * doAction first puts shared helpers and formats into the context, then dispatches on command
	 * with one if-else chain, so exactly one branch runs per request, or none for an unknown
	 * command. showExamOnly is copied into the context after the chain for every command.
	 */
	@Override
	public String doAction() {
		request.getSession().getAttribute("_portal_login");
		
		URLCodec urlCodec = new URLCodec();
		context.put("urlCodec", urlCodec);
		
		campus = UserUtil.getCampus(request, db);
		state = campus.getState();
		
		context.put("campus", campus);
		context.put("state", state);
		
		// The slot times list feeds the column headers; findSlotTime later scans the same
		// SlotTimeUtil list to turn a posX into start and end times.
		context.put("slotTimeList", SlotTimeUtil.getSlotTimes(request, db));
		context.put("path", viewPath);
		context.put("view_mode", viewMode);
		context.put("view_current", viewCurrent);
		context.put("student_mode", studentMode);
		// Formats handed to the templates: "EEE MMM d" renders a date as, for example, "Mon Jan
		// 5", and "d/M" renders the same date as "5/1".
		context.put("slotFormat", new SimpleDateFormat("EEE MMM d"));
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("dateFormat2", new SimpleDateFormat("dd/MM/yyyy"));
		context.put("df", new SimpleDateFormat("d/M"));
		context.put("numFormat", new DecimalFormat("#,###,###.00"));
		context.put("programUtil", new ProgramUtil());
		
		// These keys are set only by certain commands, so removing them first keeps a template
		// from seeing a value left in the context by an earlier command.
		context.remove("message");
		context.remove("conflictMessage");
		context.remove("nextIterationList");
		context.remove("numberOfSlots");
		context.remove("reloadSlots");
		context.remove("reloadSlotsX");
		context.remove("slotMoved");
		context.remove("nextSlot");
		context.remove("reloadDeleted");
		context.remove("editClassroom");
		
		// Defaults to 0; only auto_generate_timetable and next_iteration replace it with the
		// generator's count of failed templates.
		context.put("failedTemplatesCount", 0);
		context.put("util", new Util());
		
		String command = request.getParameter("command");
		String clusterConflict = getParam("clusterConflict");
		String programStructureConflict = getParam("programStructureConflict");
		String studentsConflict = getParam("studentsConflict");
		String sameDayConflict = getParam("sameDayConflict");
		
		// Each flag is true only for the exact string "yes"; any other value, including an empty
		// one, gives false.
		context.put("clusterConflict", "yes".equals(clusterConflict) ? true : false);
		context.put("programStructureConflict", "yes".equals(programStructureConflict) ? true : false);
		context.put("studentsConflict", "yes".equals(studentsConflict) ? true : false);
		context.put("sameDayConflict", "yes".equals(sameDayConflict) ? true : false);
		
		System.out.println("command = " + command);
		// A missing or empty command opens the start page: lookup lists, the current session and,
		// in view or student mode, a filtered timetable.
		if (command == null || "".equals(command)) {
				loadLookupLists();
				
				// The earliest Session with pathNo 10000 by startDate is taken as the current one;
				// if the query returns no rows, sessions.get(0) throws IndexOutOfBoundsException
				// before the page is built.
				List sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
				System.out.println("sessions = " + sessions);
				Session currentSession = (Session) sessions.get(0);
				
				System.out.println("current session is " + currentSession.getCode());
				
				context.put("current_session", currentSession);
				
				//create calendar variable for all activities
				SetupActivitySessionModule.createCalendarActivityPeriods(db, currentSession, campus);
				
				System.out.println("done create calendar activity periods");
				
				// view_timetable_mode tells the start template to show a read-only view; it is
				// removed otherwise so an earlier value does not linger.
				if (viewMode || studentMode) {
					context.put("view_timetable_mode", true);
				} else {
					context.remove("view_timetable_mode");
				}
				
				if (studentMode) {
					filterStudentTimetable();
				} else if (viewMode) {
					loadFilteredTimetable(currentSession);
				}
				
				System.out.println("end in start");
				
				this.viewTemplate = this.viewPath + "/start.vm";
				
		} else if ("listWeeksToCopy".equals(command)) {
			String sessionId = getParam("timetableSessionId");
			Session session = db.find(Session.class, sessionId);
			putWeekCount(session);
			this.viewTemplate = this.viewPath + "/listWeeksToCopy.vm";
		} else if ("auto_generate_timetable".equals(command)) {
			AutoGenerateTimeTable agtt = new AutoGenerateTimeTable(request, db, campus);
			agtt.setUpdateStudentClassroom(false);
			
			String clusterConflict1 = getParam("clusterConflict");
			String programStructureConflict1 = getParam("programStructureConflict");
			String ignoreSoftConstraint = getParam("ignoreSoftConstraint");
			agtt.setClusterConflict("yes".equals(clusterConflict1) ? true : false);
			agtt.setProgramStructureConflict("yes".equals(programStructureConflict1) ? true : false);
			agtt.setStudentsConflict("yes".equals(getParam("studentsConflict")) ? true : false);
			agtt.setApplySoftConstraint("yes".equals(ignoreSoftConstraint) ? false : true);
			
			// Each generator run receives a new UID as its createId; undoLastGeneration later
			// removes the SlotClassroom rows that share the newest createId for the campus.
			agtt.setCreateId(UniqueID.getUID());
			agtt.autoGenerateTimetable(request);
			conflictMessage = agtt.getConflictMessage();
			context.put("conflictMessage", conflictMessage);
			context.put("failedTemplatesCount", agtt.numberOfFailedTemplates());
			
			loadTimetable();
		} else if ("next_iteration".equals(command)) {
			AutoGenerateTimeTable agtt = new AutoGenerateTimeTable(request, db, campus);
			agtt.setUpdateStudentClassroom(false);
			
			String clusterConflict1 = getParam("clusterConflict");
			String programStructureConflict1 = getParam("programStructureConflict");
			String ignoreSoftConstraint = getParam("ignoreSoftConstraint");
			agtt.setClusterConflict("yes".equals(clusterConflict1) ? true : false);
			agtt.setProgramStructureConflict("yes".equals(programStructureConflict1) ? true : false);
			agtt.setStudentsConflict("yes".equals(getParam("studentsConflict")) ? true : false);
			agtt.setApplySoftConstraint("yes".equals(ignoreSoftConstraint) ? false : true);
			
			agtt.setCreateId(UniqueID.getUID());
			agtt.nextAutoGenerateTimetable(request);
			
			String iterationMessage = agtt.getConflictMessage();
			if (!"".equals(iterationMessage)) {
				context.put("conflictMessage", iterationMessage);
			} else {
				context.remove("conflictMessage");
			}
			context.put("failedTemplatesCount", agtt.numberOfFailedTemplates());
			
			loadTimetable();
		} else if ("listClassroomTemplates".equals(command)) {
			this.viewTemplate = this.viewPath + "/listClassroomTemplates.vm";
			
            String  tagNumber = getParam("tagNumber");
            String  excludeTagNumber = getParam("excludeTagNumber");
            int weekNumber = Integer.parseInt(getParam("week_number"));
            int spanWeeks = Integer.parseInt(getParam("spanWeeks"));
            String slotId = getParam("slotId");
			Slot selectedSlot = db.find(Slot.class, slotId);
			context.put("selectedSlot", selectedSlot);
            
            List classroomTemplates = AutoGenerateTimeTable.getClassroomTemplates(db, tagNumber, excludeTagNumber, weekNumber, spanWeeks, campus);
            context.put("classroomTemplates", classroomTemplates);
		} else if ("reloadSlot".equals(command)) {
			String reloadSlotId = getParam("reloadSlotId");
			Slot slot = db.find(Slot.class, reloadSlotId);
			context.put("slot", slot);
			
			String slotMovedId = getParam("slotMovedId");
			context.put("slotMovedId", slotMovedId);
			
			// Unparseable or missing values leave both counters at 0, which takes the single-cell
			// path and clears nextSlot.
			int currentSlotSequence = 0;
			int slotCount = 0;
			
			//a class may span more than one cell
			try {
				currentSlotSequence = Integer.parseInt(getParam("slotSequence"));
			} catch (Exception e) {
			}
			try {
				slotCount = Integer.parseInt(getParam("slotCount"));
			} catch (Exception e) {
			}
			if (slotCount > 1) {
				if (currentSlotSequence < slotCount) {
					int nextX = slot.getPosX() + 1;
					Slot nextSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + nextX +
							" and s.posY = " + slot.getPosY() +
							" and s.slotWeek.id = '" + slot.getSlotWeek().getId() + "'");

					context.put("nextSlot", nextSlot);
					context.put("slotCount", slotCount);
					currentSlotSequence++;
					context.put("slotSequence", currentSlotSequence);
					if (currentSlotSequence == slotCount) {
						context.put("slotSequence", "1");
						context.put("slotCount", slotCount);
					} else {
						context.remove("reloadDeleted");
					}
				} else {
					context.remove("nextSlot");
				}
			} else {
				context.remove("nextSlot");
			}
			
			this.viewTemplate = this.viewPath + "/div_slot.vm";
		} else if ("reloadMovedSlot".equals(command)) {
			context.remove("nextSlot");
			String reloadSlotId = getParam("slotMovedId");
			Slot slot = db.find(Slot.class, reloadSlotId);
			context.put("slot", slot);
			
			int currentSlotSequence = 0;
			int slotCount = 0;
			
			try{
				currentSlotSequence = Integer.parseInt(getParam("slotSequence"));
		} catch (Exception e){		
		}
			try{
			slotCount = Integer.parseInt(getParam("slotCount"));
		} catch (Exception e){		
		}
			if (slotCount > 1) {
				if (currentSlotSequence < slotCount) {
					int nextX = slot.getPosX() + 1;
					Slot nextSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + nextX +
							" and s.posY = " + slot.getPosY() +
							" and s.slotWeek.id = '" + slot.getSlotWeek().getId() + "'");

					context.put("slotMovedId", nextSlot.getId());
					context.put("slotCount", slotCount);
					currentSlotSequence++;
					context.put("slotSequence", currentSlotSequence);
				} else {
					context.remove("reloadDeleted");
				}
			} else {
				context.remove("reloadDeleted");
			}
			
			this.viewTemplate = this.viewPath + "/div_slot.vm";
		} else if ("add_class_session".equals(command)) {
			String subjectId = getParam("subject_id");
			String sectionId = getParam("classroomSection_id");
			String slotId = getParam("slot_id");
			String roomId = getParam("room_id");
			String topic = getParam("subject_topic");
			
			String studyModeId = getParam("studyMode_id");
			StudyMode sm = db.find(StudyMode.class, studyModeId);
			
			addClassSession(sm, subjectId, sectionId, slotId, roomId, topic, new ArrayList());
			
			this.viewTemplate = this.viewPath + "/div_slot.vm";
		} else if ("delete_class_session".equals(command)) {
			deleteClassSession();
		} else if ("reload_class_session".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_slot.vm";
			
			String slotId = request.getParameter("slot_id");
			Slot slot = db.find(Slot.class, slotId);
			context.put("slot", slot);
		} else if ("move".equals(command)) {
			prepareMove();
		} else if ("moveClassroom".equals(command)) {
			String sessionId = request.getParameter("session_id");
			
			Session selectedSession = db.find(Session.class, sessionId);
			String class_session_id = getParam("classroomId");
			Classroom classroom = db.find(Classroom.class, class_session_id);
			Slot startSlot = classroom.getSlot();
			
			String moveWeek = getParam("moveWeek");
			SlotWeek sw = null;
			// An empty moveWeek keeps the class in its current week. Otherwise that week of the
			// selected session is opened, as loadWeekSlots opens one, and the target slot looked up in it.
			if ("".equals(moveWeek)){
				sw = startSlot.getSlotWeek();
			} else {
				int week = Integer.parseInt(moveWeek);
				sw = SlotUtil.updateSlotWeek(selectedSession, campus, week, Constants.numberOfSlots);
			}
			
			// posX and posY are parsed with no fallback. When no Slot matches, getFirst returns
			// null and that null is passed on as targetSlot.
			String posX = getParam("posX");
			String posY = getParam("posY");

			Hashtable slotParams = new Hashtable();
			slotParams.put("campusId", campus.getId());
			slotParams.put("posX", Integer.parseInt(posX));
			slotParams.put("posY", Integer.parseInt(posY));
			slotParams.put("slotWeekId", sw.getId());
			String query2 = "select s from Slot s where s.campus.id = :campusId" +
					" and s.posX = :posX" +
					" and s.posY = :posY" +
					" and s.slotWeek.id = :slotWeekId";
			Slot targetSlot = (Slot) getFirst(query2, slotParams);
			
			// flag_replacement is stored on every moved cell's Classroom through setReplacement.
			boolean flag_replacement = "yes".equals(getParam("flag_replacement")) ? true : false;
			String moveRoomId = getParam("move_room_id");
			// An empty move_room_id keeps the class's current room; otherwise moveClassroomInRoom
			// tests and places the class in the new room.
			if ("".equals(moveRoomId)) {
				moveClassroomToSlot(classroom, startSlot, targetSlot, flag_replacement);
			} else {
				Room moveRoom = db.find(Room.class, moveRoomId);
				moveClassroomInRoom(classroom, startSlot, targetSlot, moveRoom, flag_replacement);
			}
			
			// loadWeekTimetable reads the week from the weekNumber parameter, not week_number, and
			// falls back to the current week of the session.
			loadWeekTimetable();
		} else if ("putFailedTemplate".equals(command)) {
			prepareFailedTemplate();
		} else if ("saveFailedTemplate".equals(command)) {
			saveFailedTemplate();
		} else if ("deleteGeneratedClassroom".equals(command)) {
			String classroomId = getParam("classroomId");
			Classroom classroom = db.find(Classroom.class, classroomId);
			Slot startSlot = classroom.getSlot();
			SlotWeek slotWeek = startSlot.getSlotWeek();
			ClassroomTemplate template = classroom.getClassroomTemplate();
			if (template != null) {
				db.begin();
				FailedClassroomTemplate ft = new FailedClassroomTemplate();
				ft.setClassroomTemplate(template);
				ft.setWeekNumber(slotWeek.getWeekNumber());
				db.persist(ft);
				db.commit();
			}
			
			// removeLinkedSessions finds the rows to delete from the slotClassroomId and slot_id
			// parameters, not from the classroomId read above.
			removeLinkedSessions();
			
			loadTimetable();
		} else if ("edit_classroom".equals(command)) {
			this.viewTemplate = this.viewPath + "/divEditClassroom.vm";
			String classroomId = getParam("classroomId");
			Classroom classroom = db.find(Classroom.class, classroomId);
			context.put("editClassroom", true);
			context.put("classroom", classroom);
			ClassroomSection cs = classroom.getClassroomSection();
			if (cs != null) {
				context.put("type", classroom.getClassroomSection().getClassroomType());
			} else {
				context.put("type", null);
			}
			context.put("subject", classroom.getSubject());
			context.put("teachers", classroom.getCoTeachers());
			context.put("room", classroom.getRoom());
			context.put("slot", classroom.getSlot());
			
			List teachers_list = getTeachersForSubject(classroom.getSubject().getId());
			if (teachers_list.size() > 0) {
				context.put("teachers_list", teachers_list);
			} else {
				context.remove("teachers_list");
			}
			
			context.put("rooms", (classroom.getClassroomSection() != null) ? classroom.getClassroomSection().getClassroomType().getRooms() : null);
		} else if ("update_classroom".equals(command)) {
			updateClassroom();
		} else if ("getSlot".equals(command)) {
			String slotId = getParam("slotId");
			Slot slot = db.find(Slot.class, slotId);
			context.put("slot", slot);
			
			this.viewTemplate = this.viewPath + "/slot_order.vm";
		} else if ("updateSequence".equals(command)) {
			updateSequence();
		} else if ("updateClassroomSequence".equals(command)) {
			updateClassroomSequence();
		} else if ("rearrangeClassroomSequence".equals(command)) {
			rearrangeClassroomSequence();
		} else if ("addDivider".equals(command)) {
			String slotId = request.getParameter("slot_id");
			Slot slot = db.find(Slot.class, slotId);
			context.put("slot", slot);
			
			db.begin();
			
			Classroom classroom = new Classroom();
			classroom.setSubject(null);
			classroom.setClassroomSection(null);
			classroom.setRoom(null);
			classroom.setTeacher(null);
			classroom.setCampus(campus);
			
			SlotClassroom sc = new SlotClassroom();
			sc.setClassroom(classroom);
			sc.setSequence(0);
			sc.setCampus(campus);
			
			slot.addSlotClassroom(sc);
			
			db.persist(classroom);
			db.persist(sc);
			db.commit();
			
			this.viewTemplate = this.viewPath + "/div_slot.vm";
		} else if ("deleteDivider".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_slot.vm";
			
			String slotClassroomId = getParam("slotClassroomId");
			SlotClassroom sc = db.find(SlotClassroom.class, slotClassroomId);
			Slot slot = sc.getSlot();
			context.put("slot", slot);
			
			db.begin();
			slot.getSlotClassrooms().remove(sc);
			db.remove(sc);
			
			db.commit();
			
		} else if ("show_timetable".equals(command)) {
			context.put("clusterConflict", true);
			context.put("programStructureConflict", true);
			context.put("studentsConflict", true);
			context.put("sameDayConflict", true);
			
			if (!viewMode) {
				loadTimetable();
			} else {
				filterTimetable();
			}
			this.viewTemplate = this.viewPath + "/div_timetable.vm";
		} else if ("get_timetable".equals(command)) {
			loadTimetable();
		} else if ("filter_timetable".equals(command)) {
			filterTimetable();
		} else if ("filter_timetable_student".equals(command)) {
			filterStudentTimetable();
		} else if ("copy_timetable".equals(command)) {
			copyTimetable();
		} else if ("empty_timetable".equals(command)) {
			emptyTimetable();
			
			loadTimetable();
		} else if ("undo_timetable".equals(command)) {
			undoLastGeneration();
			
			loadTimetable();
		} else if ("set_start_date".equals(command)) {
			this.viewTemplate = this.viewPath + "/start_date.vm";
			
			String sessionId = request.getParameter("session_id");
			Session session = db.find(Session.class, sessionId);
			
			Date start_date = getMondayStartDate(session);
			
			context.put("start_date", start_date);
		} else if ("update_start_date".equals(command)) {
			this.viewTemplate = this.viewPath + "/start_date.vm";
			
			String sessionId = request.getParameter("session_id");
			Session session = db.find(Session.class, sessionId);
			
			String startDateX = request.getParameter("start_date");
			DateUtil dateUtil = new DateUtil();
			Date startDate = dateUtil.toDate(startDateX);
			setStartDate(session, startDate);
			
		} else if ("show_weeks".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_timetable_weeks.vm";
			loadLookupLists();
			
			int weekNumber = 1;
			String sessionId = request.getParameter("session_id");
			Session session = db.find(Session.class, sessionId);
			Date sessionStartDate = session.getStartDate();
			Date sessionEndDate = session.getEndDate();
			GregorianCalendar gc = new GregorianCalendar();
			Calendar cal1 = GregorianCalendar.getInstance();
			cal1.setTime(sessionStartDate);
			GregorianCalendar gc2 = new GregorianCalendar();
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTime(sessionEndDate);
			long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
			long minute = diff/(60*1000);
			long hour = minute/60;
			long day = hour/24;
			long totalWeeks = day/7;
			
			totalWeeks += 1;
			
			context.put("weeks", (int) totalWeeks);
			
			if (request.getParameter("week_number") != null && !"".equals(request.getParameter("week_number"))) {
				try {
					weekNumber = Integer.parseInt(request.getParameter("week_number"));
				} catch (Exception e){}
			}
			context.put("week_number", Integer.toString(weekNumber));
			
			// totalWeeks, weekNumberStart and weekNumberEnd come from the request and are parsed
			// with no fallback; weeksLeft uses this requested total, not the count computed above.
			String totalWeeksX = getParam("totalWeeks");
			int totalWeeks1 = Integer.parseInt(totalWeeksX);
			
			String weekNumberStartX = getParam("weekNumberStart");
			int weekNumberStart = Integer.parseInt(weekNumberStartX);
			String weekNumberEndX = getParam("weekNumberEnd");
			int weekNumberEnd = Integer.parseInt(weekNumberEndX);
			
			context.put("weekNumberStart", weekNumberStart);
			context.put("weekNumberEnd", weekNumberEnd);
			context.put("weeksLeft", totalWeeks1 - weekNumber);
			
			showSessionDates(weekNumber, session);
		} else if ("get_teachers".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_teachers.vm";
			List teachers_list = getTeachersForSubjectSection(request.getParameter("subject_id"), request.getParameter("section_id"));
			if (teachers_list.size() > 0) {
				context.put("teachers_list", teachers_list);
			} else {
				context.remove("teachers_list");
			}
			String teacherSelectedId = getParam("teacherId");
			context.put("teacherSelectedId", teacherSelectedId);
		} else if ("get_teachers1".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_teachers.vm";
			List teachers_list = getTeachersForSubject(request.getParameter("subject_id"));
			if (teachers_list.size() > 0) {
				context.put("teachers_list", teachers_list);
			} else {
				context.remove("teachers_list");
			}
			String teacherSelectedId = getParam("teacherId");
			context.put("teacherSelectedId", teacherSelectedId);
		} else if ("get_teachers2".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_teachers.vm";
			String subjectId = request.getParameter("subject_id");
			String sectionId = request.getParameter("classroomSection_id");
			List teachers_list = getTeachersForSubject(subjectId);
			if (teachers_list.size() > 0) {
				context.put("teachers_list", teachers_list);
			} else {
				context.remove("teachers_list");
			}
			String teacherSelectedId = getParam("teacherId");
			context.put("teacherSelectedId", teacherSelectedId);
		} else if ("get_teachers3".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_coteachers.vm";
			String subjectId = request.getParameter("subject_id");
			String sectionId = request.getParameter("classroomSection_id");
			List teachers_list = getTeachersForSubject(subjectId);
			if (teachers_list.size() > 0) {
				context.put("teachers_list", teachers_list);
			} else {
				context.remove("teachers_list");
			}
		} else if ("get_room_list".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_rooms.vm";
			String classroomSection_id = getParam("classroomSection_id");
			ClassroomSection classroomSection = db.find(ClassroomSection.class, classroomSection_id);
			context.put("rooms", classroomSection.getClassroomType().getRooms());
		} else if ("list_students".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_list_students.vm";
			String slotId = request.getParameter("slot_id");
			String classroomId = request.getParameter("class_session_id");
			Slot slot = db.find(Slot.class, slotId);
			Classroom classroom = db.find(Classroom.class, classroomId);
			context.put("slot", slot);
			context.put("classroom", classroom);
			String sessionId = slot.getSlotWeek().getSession().getId();
			String subjectId = classroom.getSubject().getId();
			// A class with no section uses an empty section id, which matches no section row.
			String sectionId = (classroom.getClassroomSection() != null) ? classroom.getClassroomSection().getId() : "";
					
			context.put("teachers", getTeachersForSubjectSection(subjectId, sectionId));
			
			if (!classroom.getGrouped()) {
				Hashtable h = new Hashtable();
				h.put("date", slot.getSlotDate());
				List students = db.list("select s.studentStatus from StudentSubject s Join s.classroomSections cs WHERE (s.studentStatus.student.fakeStudent is null OR s.studentStatus.student.fakeStudent = '') and s.subject.id = '" + subjectId + 
						"' and cs.id = '" + sectionId + "' and :date between s.studentStatus.session.startDate and s.studentStatus.session.endDate order by s.studentStatus.student.biodata.name",h);
				context.put("students", students);
			} else {
				String query = "select g from StudentClassroomGroup g where g.subject.id = '" + subjectId + 
						"' and g.classroomSection.id = '" + sectionId + "' order by g.groupNumber, g.student.biodata.name";
				List students = db.list(query);
				context.put("students", students);
			}
		} else if ("list_conflict_students".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_conflict_students.vm";
			String slotId = request.getParameter("slot_id");
			String subjectId = request.getParameter("subject_id");
			String sectionId = request.getParameter("section_id");
			String roomId = request.getParameter("room_id");
			
			Subject subject = db.find(Subject.class, subjectId);
			SubjectSection section = db.find(SubjectSection.class, sectionId);
			Room room = db.find(Room.class, roomId);
			context.put("subject", subject);
			context.put("section", section);
			context.put("room", room);
			
			List conflictList = (List) conflictStudents.get(slotId);
			if (conflictList != null) {
				context.put("conflict_students", conflictList);
			} else {
				context.remove("conflict_students");
			}
		} else if ("list_conflict_teachers".equals(command)) {
			this.viewTemplate = this.viewPath + "/div_conflict_teachers.vm";
			String slotId = request.getParameter("slot_id");
			String subjectId = request.getParameter("subject_id");
			String sectionId = request.getParameter("section_id");
			String roomId = request.getParameter("room_id");
			
			Subject subject = db.find(Subject.class, subjectId);
			SubjectSection section = db.find(SubjectSection.class, sectionId);
			Room room = db.find(Room.class, roomId);
			context.put("subject", subject);
			context.put("section", section);
			context.put("room", room);
			
			List conflictList = (List) conflictTeachers.get(slotId);
			if (conflictList != null) {
				context.put("conflict_teachers", conflictList);
			} else {
				context.remove("conflict_teachers");
			}
		} else if ("search_student_page".equals(command)) {
			this.viewTemplate = this.viewPath + "/search_student_page.vm";
		} else if ("filter_students".equals(command)) {
			this.viewTemplate = this.viewPath + "/filter_students.vm";
			String filterName = request.getParameter("filter_name");
			Hashtable params = new Hashtable();
			params.put("filterName", "%" + filterName + "%");
			String query = "select s from Student s WHERE (s.fakeStudent is null OR s.fakeStudent = '') and s.biodata.name like :filterName";
			List students = db.list(query, params);
			context.put("students", students);
		} else if ("selectIncludeTag".equals(command)) {
			this.viewTemplate = this.viewPath + "/selectIncludeTag.vm";
			List tags = db.list("select t from TagDescription t order by t.id");
			context.put("tags", tags);
		} else if ("selectExcludeTag".equals(command)) {
			this.viewTemplate = this.viewPath + "/selectExcludeTag.vm";
			List tags = db.list("select t from TagDescription t order by t.id");
			context.put("tags", tags);
		}
		
		String showExamOnly = getParam("showExamOnly");
		context.put("showExamOnly", showExamOnly);
		
		return viewTemplate;
	}
	
	/**
	 * Manual placement with no template. When no room id is given, a room is drawn at random from
	 * the section type's rooms; if that type has no rooms, room stays null.
	 */
	private void addClassSession(StudyMode studyMode, String subjectId, String sectionId, String slotId, String roomId, String topic, List coTeacherIds) {
		Subject subject = db.find(Subject.class, subjectId);
		ClassroomSection section = db.find(ClassroomSection.class, sectionId);
		Slot slot = db.find(Slot.class, slotId);
		Room room = null;
		if (roomId != null && !"".equals(roomId)) {
			room = db.find(Room.class, roomId);
		} else {
			//no room given, pick a random room of the classroom type
			List rooms = section.getClassroomType().getRooms();
			if (rooms.size() > 0) {
				// getRandomNumbers returns distinct numbers from 1 to the room count, and only the
				// first is used, minus one as a list index. With 3 rooms the limit of 5 drops to
				// 3, and a draw of {2, 3, 1} picks rooms.get(1).
				int[] randomNumbers = getRandomNumbers(rooms.size(), 5);
				room = (Room) rooms.get(randomNumbers[0] - 1);
			}
		}
		
		// No template, selectManually false and group number 0 are passed, so persistSlotClassroom
		// looks up the template with group number 0.
		addTemplateToSlot(null, studyMode, subject, section, slot, room, topic, coTeacherIds, false, 0);
	}
	
	/**
	 * This applies an edit of room, co-teachers, topic and optional manual times to a classroom.
	 * Every cell of its span is re-tested first. A ParseException from the manual times is thrown
	 * without being declared.
	 */
	@SneakyThrows
	private void updateClassroom() {
		viewTemplate = this.viewPath + "/div_slot.vm";
		String classroomId = getParam("classroomId");
		Classroom classroom = db.find(Classroom.class, classroomId);
		Slot currentSlot = classroom.getSlot();
		
		context.put("slot", currentSlot);
		
		// The edited room replaces the current one; editTeacherIds replaces the whole co-teacher
		// list, and no values gives an empty list.
		String roomId = getParam("editRoomId");
		Room room = db.find(Room.class, roomId);
		
		List coTeacherIds = new ArrayList();
		String[] coTeachers = request.getParameterValues("editTeacherIds");
		if (coTeachers != null) {
			for (String s : coTeachers) {
				Teacher teacher = db.find(Teacher.class, s);
				coTeacherIds.add(teacher);
			}
		}
		
		TimetableConflict cf;
		cf = new TimetableConflict(request, db);
		// The first cell is tested with no previous cell. A true result counts as a pass here: it
		// sets passConflict to 0, which lets the edit go ahead.
		boolean conflict = cf.testConflictUpdate(classroom, currentSlot, null, classroom.getSubject(), classroom.getClassroomSection(), 
				room, null, coTeacherIds);
		int passConflict = conflict == true ? 0 : 1;
		
		// The class must have a section, because the run length is read from its section type with
		// no null check.
		int slotCount = classroom.getClassroomSection().getClassroomType().getSlotCount();
		// Each later cell of the run is tested with the cell before it as lastSlot, and the loop
		// stops at the first failing cell. For slotCount 3 starting at posX 4, cell 5 is tested
		// with 4, then cell 6 with 5.
		if (passConflict == 0 && slotCount > 1){
			int slotSequence = 1;
			for (int i=slotSequence; i<slotCount; i++){
				int nextX = currentSlot.getPosX() + i;
				int nextY = currentSlot.getPosY();
				SlotWeek slotWeek = currentSlot.getSlotWeek();
				Slot currentSlot1 = null; 
				Slot lastSlot = null; 
				
				String query = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + nextX +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				currentSlot1 = (Slot) db.get(query);
				
				String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + Integer.toString(nextX-1) +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				lastSlot = (Slot) db.get(query2);
				
				// On the first later cell, nextSlot, slotSequence and slotCount are set so the
				// client can chain the reloadSlot redraws.
				if (i == 1) {
					context.put("nextSlot", currentSlot1);
					context.put("slotSequence", i);
					context.put("slotCount", classroom.getClassroomSection().getClassroomType().getSlotCount());
				}
				
				boolean conflict1 = cf.testConflictUpdate(classroom, currentSlot1, lastSlot, classroom.getSubject(), classroom.getClassroomSection(), 
						room, null, coTeacherIds);
				int passConflict1 = conflict1 == true ? 0 : 1;
				if (passConflict1 == 0){
			    	passConflict = 0;
				} else {
			    	passConflict = 1;
			    	break;
				}
			}
		}
		
		// Manual times are assembled as hour:minute followed by the AM/PM marker, for example
		// "9:30 AM". An empty hour leaves the time empty, and the slot's own start or end time is
		// used in its place.
		if (passConflict == 0){
			String h1 = getParam("h1");
			String m1 = getParam("m1");
			String a1 = getParam("a1");
			String startTime = "";
			if (!h1.equals("")){
				startTime = h1 + ":" + m1 + " " + a1;
			}
			String h2 = getParam("h2");
			String m2 = getParam("m2");
			String a2 = getParam("a2");
			String endTime = "";
			if (!h2.equals("")){
				endTime = h2 + ":" + m2 + " " + a2;
			}
			
			SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
			// Every cell of a run lies on one day, so the first cell's date serves for both the
			// start and the end time.
			String strDate = df1.format(currentSlot.getSlotDate());
			
			boolean examType = classroom.getClassroomSection().getClassroomType().getExamType();
			// For a multi-cell class every Classroom sharing its combineId is loaded in posX
			// order. The start time comes from the first cell and the end time from the last. A
			// run over posX 2 to 4 with no manual times gets the start of SlotTime 2 and the end
			// of SlotTime 4.
			if (slotCount > 1){
				String combineId = classroom.getCombineId();
				Date eventStartTime = null;
				Date eventEndTime = null;
				String query = "select c from educate.timetabling.entity.Classroom c where c.combineId = '" + combineId + "' order by c.slot.posX";
				List combinedClassrooms = db.list(query);
				int x = 0;
				for (Iterator i8 = combinedClassrooms.iterator(); i8.hasNext();){
					Classroom cls  = (Classroom) i8.next();
					x++;
					if (x == 1) {
						SlotTime slotTime = findSlotTime(cls.getSlot().getPosX());
						String timeValue = "";
						if ("".equals(startTime)){
							SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
							timeValue = df.format(slotTime.getStartTime());
							timeValue = strDate + " " + timeValue;
						} else {
							timeValue = strDate + " " + startTime;
						}
						// The pattern "dd-MM-yyy" reads the four-digit year built from the date
						// format above; a ParseException here leaves the method through
						// @SneakyThrows.
						eventStartTime = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(timeValue);
					}
					if (x == combinedClassrooms.size()) {
						SlotTime slotTime = findSlotTime(cls.getSlot().getPosX());
						String timeValue = "";
						if ("".equals(endTime)){
							SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
							timeValue = df.format(slotTime.getEndTime());						
							timeValue = strDate + " " + timeValue;
						} else {
							timeValue = strDate + " " + endTime;
						}
						eventEndTime = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(timeValue);
					}
				}
				
				//Persist
				db.begin();
				// Every cell of the run receives the same co-teachers, topic, room and actual
				// times, so all cells stay in step.
				for (Iterator i8 = combinedClassrooms.iterator(); i8.hasNext();){
					Classroom cls  = (Classroom) i8.next();
					cls.setCoTeachers(coTeacherIds);
					cls.setSubjectTopic(getParam("subjectTopic"));
					cls.setRoom(room);
				    cls.setActualStartTime(eventStartTime);
				    cls.setActualEndTime(eventEndTime);
				}
				db.commit();
			} else {
				SlotTime slotTime = findSlotTime(classroom.getSlot().getPosX());
				String timeValue1 = "";
				if ("".equals(startTime)){
					SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
					timeValue1 = df.format(slotTime.getStartTime());
					timeValue1 = strDate + " " + timeValue1;
				} else {
					timeValue1 = strDate + " " + startTime;
				}
	
				String timeValue2 = "";
				if ("".equals(endTime)){
					SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
					timeValue2 = df.format(slotTime.getEndTime());						
					timeValue2 = strDate + " " + timeValue2;
				} else {
					timeValue2 = strDate + " " + endTime;
				}
				Date startTime1 = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(timeValue1);
				Date endTime1 = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(timeValue2);
				
				//Persist
				db.begin();
				classroom.setCoTeachers(coTeacherIds);
				classroom.setRoom(room);
				classroom.setSubjectTopic(getParam("subjectTopic"));
			    if (examType){
				    classroom.setActualStartTime(startTime1);
				    classroom.setActualEndTime(endTime1);
			    }
				db.commit();

			}
		} else {
			// On a failed test the slot partial is redrawn with the message, and teacher conflicts
			// are merged into the static map for list_conflict_teachers.
			conflictMessage = cf.getConflictMessage();
			context.remove("nextSlot");
			context.put("message", conflictMessage);
			context.put("subject", classroom.getSubject());
			context.put("section", classroom.getClassroomSection());
			context.put("room", room);
			conflictTeachers.putAll(cf.getConflictTeacherListMap());
		}
	}
	
	/**
	 * Scans the slot time list in order and returns the first SlotTime whose posX matches, or null
	 * when none does. The callers read start or end time from the result directly, so each column
	 * they use needs a SlotTime.
	 */
	private SlotTime findSlotTime(int posX) {
		Iterator i2 = SlotTimeUtil.getSlotTimes(request, db).iterator();
		do {
			if (!i2.hasNext()){
				return null;
			}
			SlotTime s = (SlotTime) i2.next();
			if (posX == s.getPosX()) {
				return s;
			}
		} while (true);
	}
	
	/**
	 * Prepares the move form: the class, its current week, the session's week count, the slot
	 * times, a posX to label map and the rooms of its section type, or null when it has no
	 * section.
	 */
	private void prepareMove() {
		viewTemplate = this.viewPath + "/div_move.vm";
		String classroomId = getParam("classroomId");
		Classroom classroom = db.find(Classroom.class, classroomId);
		Slot currentSlot = classroom.getSlot();
		
		context.put("classroom", classroom);
		context.put("slot", currentSlot);
		context.put("current_week", currentSlot.getSlotWeek().getWeekNumber());
		
		String sessionId = request.getParameter("session_id");
		Session session = db.find(Session.class, sessionId);
		int totalWeeks = getTotalWeeks(session);
		context.put("total_weeks", totalWeeks);
		
		List slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimeLabels = new HashMap();
		for (Iterator i2 = slotTimeList.iterator(); i2.hasNext();){
			SlotTime st = (SlotTime) i2.next();
			slotTimeLabels.put(st.getPosX(), st.getLabel());
		}
		context.put("slotTimeLabels", slotTimeLabels);
		
		context.put("rooms", (classroom.getClassroomSection() != null) ? classroom.getClassroomSection().getClassroomType().getRooms() : null);
		context.put("current_room", classroom.getRoom());
	}
	
	/**
	 * Same form data as prepareMove, but for a ClassroomTemplate that failed to place. The
	 * template is put under the "classroom" key so the shared move form can render it.
	 */
	private void prepareFailedTemplate() {
		viewTemplate = this.viewPath + "/div_move2.vm";
		String templateId = getParam("templateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, templateId);
		context.put("classroom", classroomTemplate);
		String weekNumber = getParam("weekNumber");
		context.put("weekNumber", weekNumber);
		
		String slotId = getParam("slotId");
		Slot selectedSlot = db.find(Slot.class, slotId);
		context.put("selectedSlot", selectedSlot);
		
		List slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimeLabels = new HashMap();
		for (Iterator i2 = slotTimeList.iterator(); i2.hasNext();){
			SlotTime st = (SlotTime) i2.next();
			slotTimeLabels.put(st.getPosX(), st.getLabel());
		}
		context.put("slotTimeLabels", slotTimeLabels);
	}
	
	/**
	 * Places a failed template by hand in the cell chosen by session, week, posX and posY.
	 * RoomUtil picks the room. Only when the main placement succeeds are its equivalent templates
	 * placed in the same cell and room, through addClassroomToSlot, which runs no conflict test.
	 */
	private void saveFailedTemplate() {
		String classroomId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomId);
		
		List cts = new ArrayList();
		cts.add(classroomTemplate);
		// Relinking fills classroomTemplate's equivalent list from its subject's
		// EquivalentSubjectGroup just before that list is read below.
		linkEquivalentTemplates(cts);
		
		String sessionId = getParam("session_id");
		String weekNumberX = getParam("weekNumber");
		Hashtable weekParams = new Hashtable();
		weekParams.put("sessionId", sessionId);
		weekParams.put("weekNumber", Integer.parseInt(weekNumberX));
		SlotWeek sw = (SlotWeek) getFirst("select s from SlotWeek s where s.session.id = :sessionId and s.weekNumber = :weekNumber", weekParams);
		
		String posXX = getParam("posX");
		String posYX = getParam("posY");
		
		Hashtable slotParams = new Hashtable();
		slotParams.put("campusId", campus.getId());
		slotParams.put("posX", Integer.parseInt(posXX));
		slotParams.put("posY", Integer.parseInt(posYX));
		slotParams.put("slotWeekId", sw.getId());
		String query2 = "select s from Slot s where s.campus.id = :campusId" +
				" and s.posX = :posX" +
				" and s.posY = :posY" +
				" and s.slotWeek.id = :slotWeekId ";
		Slot slot = (Slot) getFirst(query2, slotParams);
		
		List coTeacherIds = classroomTemplate.getCoTeachers();

		// A null co-teacher list is replaced with an empty one, because persistSlotClassroom
		// copies it with new ArrayList(...), which throws on null.
		if (coTeacherIds == null){
			coTeacherIds = new ArrayList();
		}

		RoomUtil roomUtil = new RoomUtil();
		Room room = roomUtil.findMatchingRoom(classroomTemplate, slot);
		
		if (room != null){
			boolean classroomCreated = addTemplateToSlot(
					classroomTemplate,
					classroomTemplate.getStudyMode(),
					classroomTemplate.getSubject(),
					classroomTemplate.getSection(),
					slot, room, "", coTeacherIds, true, classroomTemplate.getGroupNumber());
			
			// Equivalent templates share the main template's co-teachers, room and slot, but keep
			// their own subject, section and group number.
			if (classroomCreated && classroomTemplate.getEquivalentClassrooms().size() > 0) {
				for (Iterator i = classroomTemplate.getEquivalentClassrooms().iterator(); i.hasNext();) {
					ClassroomTemplate classroomTemplate2 = (ClassroomTemplate) i.next();
					StudyMode studyMode2 = classroomTemplate2.getStudyMode();
					addClassroomToSlot(
						classroomTemplate2,
						classroomTemplate2.getSubject(),
						classroomTemplate2.getSection(),
						slot, room, "", coTeacherIds, true, classroomTemplate2.getGroupNumber()
					);
				}
			}
		} else {
			System.out.println("Room is NULL.");
			conflictMessage = roomUtil.getFailedMessage();
			
			context.put("message", conflictMessage);
		}
		
		// The whole timetable is redrawn, so the nextSlot that addTemplateToSlot sets for
		// multi-cell classes is dropped to stop a cell-by-cell reload chain.
		loadTimetable();
		context.remove("nextSlot");
	}
	
	/**
	 * For each template, clears its equivalent list and refills it with templates of the other
	 * subjects in the same EquivalentSubjectGroup that match on section, sequence, study mode,
	 * campus and scheduleType. With a group of subjects A, B and C, A's template gets the matching
	 * B and C templates. addedList spans the whole call, so a template attached to one template is
	 * not attached to a later one.
	 */
	private void linkEquivalentTemplates(List classroomTemplates) {
		List list = new ArrayList();
		List addedList = new ArrayList();
		for (Iterator i = classroomTemplates.iterator(); i.hasNext();) {
			ClassroomTemplate classroomTemplate = (ClassroomTemplate) i.next();
			classroomTemplate.getEquivalentClassrooms().clear();
			EquivalentSubjectGroup eGroup = (EquivalentSubjectGroup) db.get("select eq from EquivalentSubjectGroup eq Join eq.subjects s " +
					"where s.id = '" + classroomTemplate.getSubject().getId() + "'");
			if (eGroup != null) {
	            	for (Iterator i5 = eGroup.getSubjects().iterator(); i5.hasNext();){
	            		String subjectId = null;
	            		Subject eSubject = ((Subject) i5.next()); 
	            		
						subjectId = eSubject.getId();
						// The template's own subject is in its group too, so it is skipped to keep
						// a template out of its own equivalent list.
						if (subjectId.equals(classroomTemplate.getSubject().getId())) {
							continue;
						}
						
						String sectionId = classroomTemplate.getSection().getId();
						int sequence = classroomTemplate.getSequence();
						ClassroomTemplate ct2 = (ClassroomTemplate) db.get("select c from ClassroomTemplate c where " +
								"c.subject.id = '" + subjectId + "' " +
								" and c.section.id = '" + sectionId + "' " +
								" and c.sequence = " + sequence +
								" and c.studyMode.id = '" + classroomTemplate.getStudyMode().getId() + "' " +
								" and c.campus.id = '" + classroomTemplate.getCampus().getId() + "' " +
								" and c.scheduleType = " + classroomTemplate.getScheduleType());
						if (ct2 != null) {
							if (!addedList.contains(ct2)){
								classroomTemplate.getEquivalentClassrooms().add(ct2);
								addedList.add(ct2);
							}
						}
	            	}
			}
			
			if (!addedList.contains(classroomTemplate)) {
				list.add(classroomTemplate);
			}
		}
	}
	
	/**
	 * Moves a class and, for a multi-cell class, each later cell of its run into the target cells
	 * and a new room. Every target cell is tested first, and nothing is written unless all pass
	 * and the run fits within maxSlots columns.
	 */
	private void moveClassroomInRoom(Classroom c, Slot startSlot, Slot targetSlot, Room room, boolean replacement) {
		Subject subject = c.getSubject();
		ClassroomSection s = c.getClassroomSection();
		Room oldRoom = c.getRoom();
		Teacher teacher = c.getTeacher();
		List teachers = c.getCoTeachers();
		StudyMode studyMode = c.getStudyMode();
		List groups = new ArrayList();
		
		TimetableConflict cf;
		cf = new TimetableConflict(request, db);
		// As in updateClassroom, a true result from testConflict counts as a pass; a failure
		// returns at once with the message.
		boolean conflict = cf.testConflict(studyMode, c, targetSlot, null, subject, s, room, teacher, teachers, c.getGroupNumber(), groups);
		c.getGrouped();
		
		int passConflict = conflict == true ? 0 : 1;
		if (passConflict != 0) {
			conflictMessage = cf.getConflictMessage();
			context.put("message", conflictMessage);
			return;
		}
		boolean allowMove = true;
		
		int maxSlots = cf.getMaxSlots();
		int slotCount = s.getClassroomType().getSlotCount();
		int slotSequence = 1;
		if (slotCount > 1) {
			for (int i=slotSequence; i<slotCount; i++){
				int nextX = targetSlot.getPosX() + i;
				
				// A run must end at or before column maxSlots. With maxSlots 10 and slotCount 3, a
				// target at posX 9 reaches nextX 11 on i = 2, so the move is refused with "Not
				// Enough Slot!".
				if (nextX >= (maxSlots + 1)) {
					allowMove = false;
					break;
				}
				
				int nextY = targetSlot.getPosY();
				SlotWeek slotWeek = targetSlot.getSlotWeek();
				Slot currentSlot1 = null; 
				Slot lastSlot = null; 
				
				String query = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + nextX +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				currentSlot1 = (Slot) db.get(query);
				
				String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + Integer.toString(nextX-1) +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				lastSlot = (Slot) db.get(query2);
				
				boolean conflict1 = cf.testConflict(studyMode, c, currentSlot1, lastSlot, subject, s, room, teacher, teachers, c.getGroupNumber(), groups);
				int passConflict1 = conflict1 == true ? 0 : 1;
				if (passConflict1 == 0){
			    	passConflict = 0;
				} else {
			    	passConflict = 1;
			    	break;
				}
			}
		}
		if (!allowMove) {
			conflictMessage = "Not Enough Slot!";
			context.put("message", conflictMessage);
		} else {
			if (passConflict == 0){
				// The first cell's SlotClassroom is found by start slot and classroom id, then
				// relinked from the start slot to the target slot inside one transaction.
				String query = "select c from SlotClassroom c where c.slot.id = '" + startSlot.getId() + "'" +
						" and c.classroom.id = '" + c.getId() + "' ";
				SlotClassroom sc = (SlotClassroom) db.get(query);
				
				//Persist
				db.begin();
				c.setReplacement(replacement);
				c.setRoom(room);
				sc.getClassroom().setRoom(room);
				sc.setSlot(targetSlot);
				sc.getClassroom().setSlot(targetSlot);
				sc.getClassroom().setReplacement(replacement);
				targetSlot.addClassSession(c);
				targetSlot.addSlotClassroom(sc);
				startSlot.removeClassSession(c);
				startSlot.removeSlotClassroom(sc);
				
				SlotClassroom lastSC = null;
				
				// Later cells are found at the start posX + i by the old room and the subject,
				// because those classrooms still carry the old room. Each moves to target posX +
				// i, so a two-cell class at (3, 2) moved to (6, 4) takes cell (4, 2) to (7, 4).
				if (slotCount > 1) {
					String roomId = oldRoom.getId();
					String subjectId = subject.getId();
					for (int i=slotSequence; i<slotCount; i++){
						int nextX = startSlot.getPosX() + i;
						int nextY = startSlot.getPosY();
						SlotWeek slotWeek = startSlot.getSlotWeek();
						Slot currentSlot1 = null; 
						
						String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
								"' and s.posX = " + nextX +
								" and s.posY = " + nextY +
								" and s.slotWeek.id = '" + slotWeek.getId() + "'";
						currentSlot1 = (Slot) db.get(query2);
						
						String query3 = "select c from SlotClassroom c where c.slot.id = '" + currentSlot1.getId() + "'" +
								" and c.classroom.room.id = '" + roomId + "' " +
								" and c.classroom.subject.id = '" + subjectId + "'";
						SlotClassroom sc1 = (SlotClassroom) db.get(query3);
						
						int nextX2 = targetSlot.getPosX() + i;
						int nextY2 = targetSlot.getPosY();
						Slot currentSlot2 = null; 
						
						String query22 = "select s from Slot s where s.campus.id = '" + campus.getId() +
								"' and s.posX = " + nextX2 +
								" and s.posY = " + nextY2 +
								" and s.slotWeek.id = '" + targetSlot.getSlotWeek().getId() + "'";
						currentSlot2 = (Slot) db.get(query22);
	
						sc1.getClassroom().setRoom(room);
						sc1.getClassroom().setReplacement(replacement);
						sc1.setSlot(currentSlot2);
						sc1.getClassroom().setSlot(currentSlot2);
						currentSlot2.addClassSession(sc1.getClassroom());
						currentSlot2.addSlotClassroom(sc1);
						currentSlot1.removeClassSession(sc1.getClassroom());
						currentSlot1.removeSlotClassroom(sc1);
						
						lastSC = sc1;
					}
				}
				db.commit();
				
				// After the commit, actual start and end times are recomputed from the SlotTime of
				// the new first cell and, for a run, the new last cell, in a second transaction.
				SlotTime startSlotTime = findSlotTime(c.getSlot().getPosX());
				
				SlotTime endSlotTime;
				if (lastSC != null){
					endSlotTime = findSlotTime(lastSC.getClassroom().getSlot().getPosX());
				} else {
					endSlotTime = findSlotTime(c.getSlot().getPosX());
				}
				
				Time sTime = startSlotTime.getStartTime();
				Time eTime = endSlotTime.getEndTime();
				
				db.begin();
			    c.setActualStartTime(sTime);
			    c.setActualEndTime(eTime);
			    db.commit();
				
			} else {
				conflictMessage = cf.getConflictMessage();
				context.put("message", conflictMessage);
			}
		}
	}
	
	/**
	 * Same flow as moveClassroomInRoom, but the room stays. A multi-cell move reads room.getId()
	 * to find the later cells, so the class needs a room.
	 */
	private void moveClassroomToSlot(Classroom c, Slot startSlot, Slot targetSlot, boolean replacement) {
		Subject subject = c.getSubject();
		String topic = c.getSubjectTopic();
		ClassroomSection s = c.getClassroomSection();
		Room room = c.getRoom();
		Teacher teacher = c.getTeacher();
		List teachers = c.getCoTeachers();
		StudyMode studyMode = c.getStudyMode();
		List groups = new ArrayList();
		
		TimetableConflict cf;
		cf = new TimetableConflict(request, db);
		boolean conflict = cf.testConflict(studyMode, c, targetSlot, null, subject, s, room, teacher, teachers, c.getGroupNumber(), groups);
		c.getGrouped();
		
		int passConflict = conflict == true ? 0 : 1;
		if (passConflict != 0) {
			conflictMessage = cf.getConflictMessage();
			context.put("message", conflictMessage);
			return;
		}
		boolean allowMove = true;
		
		int maxSlots = cf.getMaxSlots();
		int slotCount = s.getClassroomType().getSlotCount();
		int slotSequence = 1;
		if (slotCount > 1) {
			for (int i=slotSequence; i<slotCount; i++){
				int nextX = targetSlot.getPosX() + i;
				
				if (nextX >= (maxSlots + 1)) {
					allowMove = false;
					break;
				}
				
				int nextY = targetSlot.getPosY();
				SlotWeek slotWeek = targetSlot.getSlotWeek();
				Slot currentSlot1 = null; 
				Slot lastSlot = null; 
				
				String query = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + nextX +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				currentSlot1 = (Slot) db.get(query);
				
				String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + Integer.toString(nextX-1) +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'";
				lastSlot = (Slot) db.get(query2);
				
				boolean conflict1 = cf.testConflict(studyMode, c, currentSlot1, lastSlot, subject, s, room, teacher, teachers, c.getGroupNumber(), groups);
				int passConflict1 = conflict1 == true ? 0 : 1;
				if (passConflict1 == 0){
			    	passConflict = 0;
				} else {
			    	passConflict = 1;
			    	break;
				}
			}
		}
		if (!allowMove) {
			conflictMessage = "Not Enough Slot!";
			context.put("message", conflictMessage);
		} else {
			if (passConflict == 0){
				String query = "select c from SlotClassroom c where c.slot.id = '" + startSlot.getId() + "'" +
						" and c.classroom.id = '" + c.getId() + "' ";
				SlotClassroom sc = (SlotClassroom) db.get(query);
				
				//Persist
				db.begin();
				c.setReplacement(replacement);
				sc.setSlot(targetSlot);
				sc.getClassroom().setSlot(targetSlot);
				sc.getClassroom().setReplacement(replacement);
				targetSlot.addClassSession(c);
				targetSlot.addSlotClassroom(sc);
				startSlot.removeClassSession(c);
				startSlot.removeSlotClassroom(sc);
				
				SlotClassroom lastSC = null;
				
				if (slotCount > 1) {
					String roomId = room.getId();
					String subjectId = subject.getId();
					for (int i=slotSequence; i<slotCount; i++){
						int nextX = startSlot.getPosX() + i;
						int nextY = startSlot.getPosY();
						SlotWeek slotWeek = startSlot.getSlotWeek();
						Slot currentSlot1 = null; 
						
						String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
								"' and s.posX = " + nextX +
								" and s.posY = " + nextY +
								" and s.slotWeek.id = '" + slotWeek.getId() + "'";
						currentSlot1 = (Slot) db.get(query2);
						
						String query3 = "select c from SlotClassroom c where c.slot.id = '" + currentSlot1.getId() + "'" +
								" and c.classroom.room.id = '" + roomId + "' " +
								" and c.classroom.subject.id = '" + subjectId + "'";
						SlotClassroom sc1 = (SlotClassroom) db.get(query3);
						
						int nextX2 = targetSlot.getPosX() + i;
						int nextY2 = targetSlot.getPosY();
						Slot currentSlot2 = null; 
						
						String query22 = "select s from Slot s where s.campus.id = '" + campus.getId() +
								"' and s.posX = " + nextX2 +
								" and s.posY = " + nextY2 +
								" and s.slotWeek.id = '" + targetSlot.getSlotWeek().getId() + "'";
						currentSlot2 = (Slot) db.get(query22);
	
						sc1.setSlot(currentSlot2);
						sc1.getClassroom().setSlot(currentSlot2);
						sc1.getClassroom().setReplacement(replacement);
						currentSlot2.addClassSession(sc1.getClassroom());
						currentSlot2.addSlotClassroom(sc1);
						currentSlot1.removeClassSession(sc1.getClassroom());
						currentSlot1.removeSlotClassroom(sc1);
						
						lastSC = sc1;
					}
				}
				db.commit();
				
				SlotTime startSlotTime = findSlotTime(c.getSlot().getPosX());
				
				SlotTime endSlotTime;
				if (lastSC != null){
					endSlotTime = findSlotTime(lastSC.getClassroom().getSlot().getPosX());
				} else {
					endSlotTime = findSlotTime(c.getSlot().getPosX());
				}
				
				Time sTime = startSlotTime.getStartTime();
				Time eTime = endSlotTime.getEndTime();
				
				db.begin();
			    c.setActualStartTime(sTime);
			    c.setActualEndTime(eTime);
			    db.commit();
				
			} else {
				conflictMessage = cf.getConflictMessage();
				context.put("message", conflictMessage);
			}
		}
	}
	
	/**
	 * Places a class in selectedSlot and, for a multi-cell type, in the following cells of the
	 * same day and week. Every cell is tested before any write; it returns true only when all
	 * cells pass and the rows are persisted. The conflict options come from the request
	 * parameters, sameDayConflict included.
	 */
	private boolean addTemplateToSlot(ClassroomTemplate classroomTemplate,
			StudyMode currentStudyMode, 
			Subject subject, ClassroomSection selectedSection, 
			Slot selectedSlot, Room selectedRoom, String topic,
			List coTeacherIds, boolean selectManually, int groupNumber){
		boolean done = false;
		
		// The manual path through addClassSession passes no template, and so no student groups.
		List groups = classroomTemplate != null ? classroomTemplate.getGroup().getStudentSubjectGroups() : new ArrayList();
		
		// subject, section, room and slot are put into the context first, so the partial can show
		// what was attempted even when the placement fails.
		context.put("slot", selectedSlot);
		context.put("subject", subject);
		context.put("section", selectedSection);
		context.put("room", selectedRoom);
		context.remove("students_conflict");
		context.remove("teachers_conflict");
		
		TimetableConflict cf;
		cf = new TimetableConflict(request, db);
		
		String clusterConflict = getParam("clusterConflict");
		String programStructureConflict = getParam("programStructureConflict");
		String ignoreSoftConstraint = getParam("ignoreSoftConstraint");
		String studentsConflict = getParam("studentsConflict");
		String sameDayConflict = getParam("sameDayConflict");

		cf.setClusterConflict("yes".equals(clusterConflict) ? true : false);
		cf.setProgramStructureConflict("yes".equals(programStructureConflict) ? true : false);
		cf.setApplySoftConstraint("yes".equals(ignoreSoftConstraint) ? false : true);
		cf.setStudentsConflict("yes".equals(studentsConflict) ? true : false);
		cf.setSameDayConflict("yes".equals(sameDayConflict) ? true : false);
		
		boolean conflict = cf.testConflict(currentStudyMode, selectedSlot, subject, selectedSection, selectedRoom, null, coTeacherIds, groupNumber, groups);
		
		// When the first cell fails and TimetableConflict reports a student conflict, that
		// conflict list goes into the context and into the static map. Teacher conflicts are
		// merged on every call, pass or fail.
		if (!conflict && cf.getStudentsConflictType()) {
			List conflictStudentList = cf.getConflictStudents();
			context.put("studentsConflictType", true);
			context.put("studentsConflictMap", conflictStudentList);
			conflictStudents.putAll(cf.getConflictStudentListMap());
		} else {
			context.remove("studentsConflictType");
		}
		conflictTeachers.putAll(cf.getConflictTeacherListMap());
		
		int passConflict = conflict == true ? 0 : 1;
		
		if (passConflict == 0) {
			boolean allowAdd = true;
			int maxSlots = cf.getMaxSlots();
			// With slotCount 3 at posX 4, cells 5 and 6 are tested in turn against their previous
			// cell, and the first failure stops the loop.
			int slotCount = selectedSection.getClassroomType().getSlotCount();
			if (slotCount > 1){
				for (int i=1; i<slotCount; i++){
					int nextX = selectedSlot.getPosX() + i;
					
					if (nextX >= (maxSlots + 1)) {
						allowAdd = false;
						break;
					}
					
					int nextY = selectedSlot.getPosY();
					SlotWeek slotWeek = selectedSlot.getSlotWeek();
					Slot currentSlot1 = null; 
					Slot lastSlot = null; 
					
					String query = "select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + nextX +
							" and s.posY = " + nextY +
							" and s.slotWeek.id = '" + slotWeek.getId() + "'";
					currentSlot1 = (Slot) db.get(query);
					
					String query2 = "select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + Integer.toString(nextX-1) +
							" and s.posY = " + nextY +
							" and s.slotWeek.id = '" + slotWeek.getId() + "'";
					lastSlot = (Slot) db.get(query2);
					
					boolean conflict1 = cf.testConflict(
							currentStudyMode,
							null,
							currentSlot1, 
							lastSlot, 
							subject, 
							selectedSection, 
							selectedRoom, 
							null, 
							coTeacherIds,
							groupNumber,
							groups);
					
					int passConflict1 = conflict1 == true ? 0 : 1;
					if (passConflict1 == 0){
				    	passConflict = 0;
					} else {
				    	passConflict = 1;
				    	break;
					}
				}
			}
			if (!allowAdd) {
				conflictMessage = "Not Enough Slot!";
				context.put("message", conflictMessage);
				done = false;
			} else {
				if (passConflict == 0){
					done = true;
					int startSlotSequence = 0;
					int startSlotCount = 0;
					
					// One combineId is shared by every cell of this placement; updateClassroom
					// later finds a run's cells by it.
					String combineId = UniqueID.getUID();
					// The first cell gets combineSlotNo 1 whenever the type has a slot count above
					// zero, but is marked combined only when the count exceeds one. Later cells
					// get 2, 3 and so on, with the first cell's SlotClassroom as parent.
					if (slotCount > 0) {
						startSlotSequence = 1;
						startSlotCount = slotCount;
					}
					SlotClassroom sc = persistSlotClassroom(selectedSlot, subject, topic, selectedSection, selectedRoom, null, coTeacherIds, startSlotSequence, startSlotCount>1?true:false, combineId, null, selectManually, groupNumber);
					
					SlotClassroom lastSC = null; 
					if (slotCount > 1) {
						List list = new ArrayList();
						// The list goes into the context before it is filled, so the context
						// refers to the same list that the cells below are added to.
						context.put("reloadSlots", list);
						for (int i=1; i<slotCount; i++){
							int nextX = selectedSlot.getPosX() + i;
							// This bound check repeats the one in the test loop above, which has
							// already refused any run past maxSlots.
							if (nextX >= (maxSlots + 1)) {
								break;
							}
							
							int nextY = selectedSlot.getPosY();
							SlotWeek slotWeek = selectedSlot.getSlotWeek();
							Slot currentSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
									"' and s.posX = " + nextX +
									" and s.posY = " + nextY +
									" and s.slotWeek.id = '" + slotWeek.getId() + "'");
							if (i == 1) {
								context.put("nextSlot", currentSlot);
								context.put("slotSequence", i);
								context.put("slotCount", selectedSection.getClassroomType().getSlotCount());
							}
							
							list.add(currentSlot);
							
							startSlotSequence++;
							
							lastSC = persistSlotClassroom(currentSlot, subject, topic, selectedSection, selectedRoom, null, coTeacherIds, startSlotSequence, true, combineId, sc, selectManually, groupNumber);
						}
					}
	
					// Actual times run from the start of the first cell's SlotTime to the end of
					// the last cell's, or of the first cell when there is no run.
					Classroom c = sc.getClassroom();
					SlotTime startSlotTime = findSlotTime(c.getSlot().getPosX());
					
					SlotTime endSlotTime;
					if (lastSC != null){
						endSlotTime = findSlotTime(lastSC.getClassroom().getSlot().getPosX());
					} else {
						endSlotTime = findSlotTime(c.getSlot().getPosX());
					}
					
					Time sTime = startSlotTime.getStartTime();
					Time eTime = endSlotTime.getEndTime();
					
					db.begin();
				    c.setActualStartTime(sTime);
				    c.setActualEndTime(eTime);
				    db.commit();
					
					// numberOfSlots tells the template how many cells to redraw; single-cell
					// placements clear it along with reloadSlots.
					if (slotCount > 1) {
						context.put("numberOfSlots", slotCount);
					} else {
						context.remove("numberOfSlots");
						context.remove("reloadSlots");
					}
				} else {
					conflictMessage = cf.getConflictMessage();
					context.put("message", conflictMessage);
					done = false;
				}
			}
		} else {
			conflictMessage = cf.getConflictMessage();
			context.put("message", conflictMessage);
			done = false;
		}
		
		return done;
	}
	
	/**
	 * Places an equivalent template alongside a main placement that has already passed its checks.
	 * No conflict test runs here; only maxSlots is used, to stop the run at the last column. The
	 * cells and actual times are built the same way as in addTemplateToSlot.
	 */
	private void addClassroomToSlot(ClassroomTemplate classroomTemplate,
			Subject subject, 
			ClassroomSection selectedSection, 
			Slot selectedSlot, Room selectedRoom, String topic,
			List coTeacherIds, boolean selectManually, int groupNumber){

		System.out.println("addClassroomToSlot, teachers size = " + coTeacherIds.size());
		// Unlike addTemplateToSlot, a template with no group is allowed here and gives an empty
		// group list.
		List groups = classroomTemplate.getGroup() != null ? classroomTemplate.getGroup().getStudentSubjectGroups() : new ArrayList();
		
		context.put("slot", selectedSlot);
		context.put("subject", subject);
		context.put("section", selectedSection);
		context.put("room", selectedRoom);
		context.remove("students_conflict");
		context.remove("teachers_conflict");
		
		TimetableConflict cf;
		cf = new TimetableConflict(request, db);

		String clusterConflict = getParam("clusterConflict");
		String programStructureConflict = getParam("programStructureConflict");
		String ignoreSoftConstraint = getParam("ignoreSoftConstraint");
		String studentsConflict = getParam("studentsConflict");
		String sameDayConflict = getParam("sameDayConflict");
		
		cf.setClusterConflict("yes".equals(clusterConflict) ? true : false);
		cf.setProgramStructureConflict("yes".equals(programStructureConflict) ? true : false);
		cf.setApplySoftConstraint("yes".equals(ignoreSoftConstraint) ? false : true);
		cf.setStudentsConflict("yes".equals(studentsConflict) ? true : false);
		cf.setSameDayConflict("yes".equals(sameDayConflict) ? true : false);
		
		int maxSlots = cf.getMaxSlots();
		int slotCount = selectedSection.getClassroomType().getSlotCount();
		
		int startSlotSequence = 0;
		int startSlotCount = 0;
		
		String combineId = UniqueID.getUID();
		if (slotCount > 0) {
			startSlotSequence = 1;
			startSlotCount = slotCount;
		}
		SlotClassroom sc = persistSlotClassroom(selectedSlot, subject, topic, selectedSection, selectedRoom, null, coTeacherIds, startSlotSequence, startSlotCount>1?true:false, combineId, null, selectManually, groupNumber);
		
		SlotClassroom lastSC = null;
		if (slotCount > 1) {
			List list = new ArrayList();
			context.put("reloadSlots", list);
			for (int i=1; i<slotCount; i++){
				int nextX = selectedSlot.getPosX() + i;
				if (nextX >= (maxSlots + 1)) {
					break;
				}
				int nextY = selectedSlot.getPosY();
				SlotWeek slotWeek = selectedSlot.getSlotWeek();
				Slot currentSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
						"' and s.posX = " + nextX +
						" and s.posY = " + nextY +
						" and s.slotWeek.id = '" + slotWeek.getId() + "'");
				if (i == 1) {
					context.put("nextSlot", currentSlot);
					context.put("slotSequence", i);
					context.put("slotCount", selectedSection.getClassroomType().getSlotCount());
				}
				
				list.add(currentSlot);
				startSlotSequence++;
				
				lastSC = persistSlotClassroom(currentSlot, subject, topic, selectedSection, selectedRoom, null, coTeacherIds, startSlotSequence, true, combineId, sc, selectManually, groupNumber);
			}
		}

		Classroom c = sc.getClassroom();
		SlotTime startSlotTime = findSlotTime(c.getSlot().getPosX());
		
		SlotTime endSlotTime;
		if (lastSC != null){
			endSlotTime = findSlotTime(lastSC.getClassroom().getSlot().getPosX());
		} else {
			endSlotTime = findSlotTime(c.getSlot().getPosX());
		}
		
		Time sTime = startSlotTime.getStartTime();
		Time eTime = endSlotTime.getEndTime();
		
		db.begin();
	    c.setActualStartTime(sTime);
	    c.setActualEndTime(eTime);
	    db.commit();
		
	}
	
	/**
	 * Returns min(limit, range) distinct numbers from 1 to range, drawn with rejection: a number
	 * already taken is redrawn. For range 4 and limit 5 the limit drops to 4, so the result is a
	 * shuffle of 1 to 4. For range 0 the result is an empty array and nextInt is never called.
	 */
	public static int[] getRandomNumbers(int range, int limit) {
		if (limit > range) {
			limit = range;
		}
		
		int numberOfRandoms = limit;
		int[] randomNumbers = new int[numberOfRandoms];
	    int low = 1;
	    int high = range + 1;
	    Random r = new Random();
	    for (int i=0; i<numberOfRandoms; i++){
	    	int num = 0;
	    	do {
	    		// nextInt(high - low) + low is nextInt(range) + 1, which gives 1 to range
	    		// inclusive.
	    		num = r.nextInt(high - low) + low;
	    	} while (containsRandomNumber(num, randomNumbers, i));
	    	randomNumbers[i] = num;
	    }
	    
	    return randomNumbers;
	}
	
	/**
	 * Checks slots i down to 0. Slot i has not been filled yet and still holds 0, which is never
	 * drawn, so including it cannot give a false match.
	 */
	private static boolean containsRandomNumber(int num, int[] randomNumbers, int i) {
		boolean isfound = false;
		for (int j=i; j >= 0; j--) {
			if (num == randomNumbers[j]) {
				isfound = true;
				break;
			}
		}
		
		return isfound;
	}
	
	/**
	 * Used by copyTimetable. It forwards to persistSlotClassroom with parentSC null and
	 * selectManually false, whatever parentSC is passed in. A copied cell with combineSlotNo 1 and
	 * combined set therefore takes sequence 1 and shifts the others; any other cell goes after the
	 * current highest sequence.
	 */
	private SlotClassroom createSlotClassroom(Slot slot, Subject subject, String topic, ClassroomSection section, Room room, Teacher teacher, List coTeacherIds, int combineNo, boolean combined, String combineId, SlotClassroom parentSC, int groupNumber) {
		return persistSlotClassroom(slot, subject, topic, section, room, teacher, coTeacherIds, combineNo, combined, combineId, null, false, groupNumber);
	}
	
	/**
	 * Creates one Classroom and its SlotClassroom in one cell and returns the SlotClassroom. When
	 * a ClassroomTemplate matches campus, subject, section and group number, its student groups,
	 * class teachers, size, colour, study mode and schedule type are copied onto the class. The
	 * template is looked up before the transaction opens.
	 */
	private SlotClassroom persistSlotClassroom(Slot slot, Subject subject, String topic, ClassroomSection section, Room room, Teacher teacher, List coTeacherIds, int combineNo, boolean combined, String combineId, SlotClassroom parentSC, boolean selectManually, int groupNumber) {
		ClassroomTemplate ct = (ClassroomTemplate) db.get("select ct from ClassroomTemplate ct where ct.campus.id = '" + campus.getId() + "' and ct.subject.id = '" + subject.getId() + "' and ct.section.id = '" + section.getId() + "' and ct.groupNumber = " + groupNumber);
		
		db.begin();
		Classroom classroom = new Classroom();
		classroom.setSubject(subject);
		classroom.setSubjectTopic(topic);
		if (topic != null) {
			classroom.setSubjectTopic(topic);
		}
		classroom.setClassroomSection(section);
		classroom.setRoom(room);
		classroom.setTeacher(teacher);
		// The class gets its own copy of the co-teacher list rather than the caller's list; a null
		// list would make the ArrayList constructor throw.
		classroom.setCoTeachers(new ArrayList(coTeacherIds));
		classroom.setCombineSlotNo(combineNo);
		classroom.setCombined(combined);
		classroom.setCombineId(combineId);
		// autoGenerate takes the selectManually flag as passed: true from saveFailedTemplate,
		// false from manual add and copy.
		classroom.setAutoGenerate(selectManually);
		classroom.setGroupNumber(groupNumber);
		classroom.setCampus(campus);
		
		if (ct != null) {
			// A template with no group gives the class no student groups and no class teachers.
			if (ct.getGroup() != null) {
				for (Iterator i = ct.getGroup().getStudentSubjectGroups().iterator(); i.hasNext();) {
					StudentSubjectGroup g = (StudentSubjectGroup) i.next();
					classroom.getStudentSubjectGroups().add(g);
				}
				
				// Class teachers are copied as new ClassTeacher objects carrying the teacher and
				// weightage, not shared with the template's group.
				for (Iterator i = ct.getGroup().getClassTeachers().iterator(); i.hasNext();) {
					ClassTeacher t = (ClassTeacher) i.next();
					ClassTeacher classTeacher = new ClassTeacher();
					classTeacher.setTeacher(t.getTeacher());
					classTeacher.setWeightage(t.getWeightage());
					classroom.getClassTeachers().add(classTeacher);
				}
			}
			
			classroom.setSize(ct.getSize());
			classroom.setGroupNumber(ct.getGroupNumber());
			classroom.setBgcolor(ct.getBgcolor());
			classroom.setStudyMode(ct.getStudyMode());
			classroom.setScheduleType(ct.getScheduleType());
		}
		
		slot.addClassSession(classroom);
		db.persist(classroom);
		
		int seq = 0;
		// A later cell of a run takes its parent's sequence so the run sits on the same row in
		// every cell. Entries in this cell at or above that number move down one: with parent
		// sequence 2 and entries 1, 2 and 3, they become 1, 3 and 4, and the new entry takes 2.
		if (parentSC != null){
			seq = parentSC.getSequence();
			for (Iterator i = slot.getSlotClassrooms().iterator(); i.hasNext();) {
				SlotClassroom sc = (SlotClassroom) i.next();
				if (sc.getSequence() >= seq){
					sc.setSequence(sc.getSequence() + 1);
				}
			}
		} else {
			// The first cell of a combined run goes on top with sequence 1, and every existing
			// entry in the cell moves down by one.
			if (classroom.getCombined() && classroom.getCombineSlotNo() == 1){
				seq = 1;
				for (Iterator i = slot.getSlotClassrooms().iterator(); i.hasNext();) {
					SlotClassroom sc = (SlotClassroom) i.next();
					sc.setSequence(sc.getSequence() + 1);
				}
			} else {
				// Otherwise the new entry goes last: the cell's highest sequence plus one, or 1
				// when the cell has no SlotClassroom yet.
				Integer maxSequence = (Integer) db.get("select MAX(sc.sequence) from SlotClassroom sc where sc.campus.id = '" + campus.getId() + "' and sc.slot.id = '" + slot.getId() + "'");
				if (maxSequence != null){
					seq = maxSequence.intValue() + 1;
				} else {
					seq = 1;
				}
			}
		}

		SlotClassroom sc = new SlotClassroom();
		sc.setClassroom(classroom);
		sc.setSequence(seq);
		sc.setCampus(campus);
		slot.addSlotClassroom(sc);
		db.persist(sc);
		
		db.commit();
		
		return sc;
	}
	
	/**
	 * Deletes the chosen class and, for a multi-cell type, its row in each later cell. slotCount,
	 * the subject id and the room id are read before removeSlotClassroom runs, because that call
	 * deletes the Classroom they come from.
	 */
	private void deleteClassSession() {
		viewTemplate = this.viewPath + "/div_slot.vm";
		String slotClassroomId = getParam("slotClassroomId");
		
		SlotClassroom sc = db.find(SlotClassroom.class, slotClassroomId);
		String slotId = request.getParameter("slot_id");
		Slot slot = db.find(Slot.class, slotId);
		context.put("slot", slot);
		
		//delete next cell
		int slotCount = sc.getClassroom().getClassroomSection().getClassroomType().getSlotCount();
		
		// Positions come from the slot_id parameter, not from sc.getSlot(), so slot_id must name
		// the run's first cell for the later cells to line up.
		if (slot != null) {
			String subjectId = sc.getClassroom().getSubject().getId();
			String roomId = sc.getClassroom().getRoom() != null ?
					sc.getClassroom().getRoom().getId() : null;
			removeSlotClassroom(sc);
			
			if (slotCount > 1) {
				List reloadSlots = new ArrayList();
				context.put("reloadSlots", reloadSlots);
				
				// For a three-cell class at posX 5, the rows matched at posX 6 and 7 are removed.
				// They are matched by room and subject, or by subject alone when the class has no
				// room, and each must exist, since the match is passed to removeSlotClassroom
				// directly.
				for (int i=1; i<slotCount; i++){
					int nextX = slot.getPosX() + i;
					int nextY = slot.getPosY();
					SlotWeek slotWeek = slot.getSlotWeek();
					
					Slot currentSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + nextX +
							" and s.posY = " + nextY +
							" and s.slotWeek.id = '" + slotWeek.getId() + "'");
					if (i == 1) {
						context.put("nextSlot", currentSlot);
						context.put("slotSequence", i);
						context.put("slotCount", slotCount);
					}
					reloadSlots.add(currentSlot);
					
					SlotClassroom sc1;
					if (roomId != null) {
						sc1 = (SlotClassroom) db.get("select c from SlotClassroom c where c.campus.id = '" + campus.getId() + "' and c.slot.id = '" + currentSlot.getId() + "' and c.classroom.room.id = '" + roomId + "'  and c.classroom.subject.id = '" + subjectId + "'");
					} else {
						sc1 = (SlotClassroom) db.get("select c from SlotClassroom c where c.campus.id = '" + campus.getId() + "' and c.slot.id = '" + currentSlot.getId() + "' and c.classroom.subject.id = '" + subjectId + "'");
					}
					
					removeSlotClassroom(sc1);					
				}
			} else {
				context.remove("reloadSlots");
			}
		}
	}
	
	/**
	 * Same removal as deleteClassSession without the reload keys, used by
	 * deleteGeneratedClassroom, which redraws the whole timetable afterwards.
	 */
	private void removeLinkedSessions() {
		String slotClassroomId = getParam("slotClassroomId");
		SlotClassroom sc = db.find(SlotClassroom.class, slotClassroomId);
		String slotId = request.getParameter("slot_id");
		Slot slot = db.find(Slot.class, slotId);
		context.put("slot", slot);
		
		int slotCount = sc.getClassroom().getClassroomSection().getClassroomType().getSlotCount();
		
		if (slot != null) {
			String subjectId = sc.getClassroom().getSubject().getId();
			String roomId = sc.getClassroom().getRoom() != null ?
					sc.getClassroom().getRoom().getId() : null;
			removeSlotClassroom(sc);
			
			if (slotCount > 1) {
				List reloadSlots = new ArrayList();
				context.put("reloadSlots", reloadSlots);
				
				for (int i=1; i<slotCount; i++){
					int nextX = slot.getPosX() + i;
					int nextY = slot.getPosY();
					SlotWeek slotWeek = slot.getSlotWeek();
					
					Slot currentSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
							"' and s.posX = " + nextX +
							" and s.posY = " + nextY +
							" and s.slotWeek.id = '" + slotWeek.getId() + "'");
					
					SlotClassroom sc1;
					if (roomId != null) {
						sc1 = (SlotClassroom) db.get("select c from SlotClassroom c where c.campus.id = '" + campus.getId() + "' and c.slot.id = '" + currentSlot.getId() + "' and c.classroom.room.id = '" + roomId + "'  and c.classroom.subject.id = '" + subjectId + "'");
					} else {
						sc1 = (SlotClassroom) db.get("select c from SlotClassroom c where c.campus.id = '" + campus.getId() + "' and c.slot.id = '" + currentSlot.getId() + "' and c.classroom.subject.id = '" + subjectId + "'");
					}
					
					removeSlotClassroom(sc1);					
				}
			}
		}
	}
	
	/**
	 * Unlinks the classroom and the SlotClassroom from the slot's two collections before deleting
	 * both rows, all in one transaction, so the loaded Slot no longer lists them.
	 */
	private void removeSlotClassroom(SlotClassroom sc) {
		Slot slot = sc.getSlot();
		Classroom classroom = sc.getClassroom();
		
		db.begin();
		slot.getClassrooms().remove(classroom);
		slot.getSlotClassrooms().remove(sc);
		db.remove(sc);
		db.remove(classroom);
		db.commit();
	}
	
	/**
	 * Renumbers a cell's entries from 1 in the order the ids were submitted: ids [c, a, b] give c
	 * 1, a 2 and b 3. Each row is saved in its own transaction, and no ids leaves the order
	 * unchanged.
	 */
	private void updateSequence() {
		String slotId = getParam("slotId");
		Slot slot = db.find(Slot.class, slotId);
		context.put("slot", slot);
		
		int seq = 0;
		String[] slotClassroomIds = request.getParameterValues("slotClassroomIds");
		if (slotClassroomIds != null) {
			for (String s : slotClassroomIds){
				seq++;
				SlotClassroom sc = db.find(SlotClassroom.class, s);
				db.begin();
				sc.setSequence(seq);
				db.commit();
			}
		}
		
		this.viewTemplate = this.viewPath + "/div_slot.vm";
	}
	
	/**
	 * Same renumbering as updateSequence, reading the classroomIds parameter and the reloadSlotId
	 * cell.
	 */
	private void updateClassroomSequence() {
		String reloadSlotId = getParam("reloadSlotId");
		Slot slot = db.find(Slot.class, reloadSlotId);
		context.put("slot", slot);
		
		int seq = 0;
		String[] slotClassroomIds = request.getParameterValues("classroomIds");
		if (slotClassroomIds != null) {
			for (String s : slotClassroomIds){
				seq++;
				SlotClassroom sc = db.find(SlotClassroom.class, s);
				db.begin();
				sc.setSequence(seq);
				db.commit();
			}
		}
		
		this.viewTemplate = this.viewPath + "/div_slot.vm";
	}
	
	/**
	 * Lines a cell's entries up with the cell one column to the left on the same day. Each entry
	 * takes the sequence of the left cell's entry with the same subject and section, or failing
	 * that the same subject. Unmatched entries, dividers among them, are numbered after the cell's
	 * size: with 3 entries and one unmatched, that one gets 4. With no cell to the left, nothing
	 * changes.
	 */
	private void rearrangeClassroomSequence() {
		String reloadSlotId = getParam("reloadSlotId");
		Slot slot = db.find(Slot.class, reloadSlotId);
		context.put("slot", slot);
		
		List classrooms = slot.getSlotClassrooms();
		
		int seq = classrooms.size();
		int posX = slot.getPosX() -1;
		int posY = slot.getPosY();
		SlotWeek slotWeek = slot.getSlotWeek();
		
		Slot previousSlot = (Slot) db.get("select s from Slot s where s.campus.id = '" + campus.getId() +
				"' and s.posX = " + posX +
				" and s.posY = " + posY +
				" and s.slotWeek.id = '" + slotWeek.getId() + "'");

		if (previousSlot != null) {
			List classrooms2 = new ArrayList();
			List forArrangement = previousSlot.getSlotClassrooms();
			
			db.begin();
			for (Iterator i = classrooms.iterator(); i.hasNext();){
				SlotClassroom sc = (SlotClassroom) i.next();
				boolean found = false;
				
				if (sc.getClassroom().getSubject() != null && sc.getClassroom().getClassroomSection() != null) {
					String subjectId = sc.getClassroom().getSubject().getId();
					String classroomSectionId = sc.getClassroom().getClassroomSection().getId();
				
					for (Iterator i2 = forArrangement.iterator(); i2.hasNext();){
						SlotClassroom groupSC = (SlotClassroom) i2.next();
						if (groupSC.getClassroom().getClassroomSection() != null) {
							// Entries of the left cell that have a section are assumed to have a
							// subject, because its id is read with no null check.
							if (groupSC.getClassroom().getSubject().getId().equals(subjectId)) {
								if (groupSC.getClassroom().getClassroomSection().getId().equals(classroomSectionId)) {
									sc.setSequence(groupSC.getSequence());
									found = true;
									break;
								}
							}
						}
					}
					
					if (!found) {
						for (Iterator i2 = forArrangement.iterator(); i2.hasNext();){
							SlotClassroom groupSC = (SlotClassroom) i2.next();
							if (groupSC.getClassroom().getSubject() != null) {
								if (groupSC.getClassroom().getSubject().getId().equals(subjectId)) {
									sc.setSequence(groupSC.getSequence());
									found = true;
									break;
								}
							}
						}
					}
				}
				
				if (!found) {
					classrooms2.add(sc);
				}
			}
			
			seq++;
			for (Iterator i = classrooms2.iterator(); i.hasNext();){
				SlotClassroom sc = (SlotClassroom) i.next();
				sc.setSequence(seq++);
			}
			db.commit();
		}
		
		this.viewTemplate = this.viewPath + "/div_slot.vm";
	}
	
	/**
	 * Stores startDate as the session's timetable start only when it falls on a Monday
	 * (DAY_OF_WEEK 2), creating the TimetableSession row on first use and updating it afterwards.
	 * Any other weekday is ignored without a message.
	 */
	private void setStartDate(Session session, Date startDate) {
		Calendar date = GregorianCalendar.getInstance();
		date.setTime(startDate);
		int w = date.get(Calendar.DAY_OF_WEEK);
		
		/*
		1 = Sunday
		2 = Monday
		3 = Tuesday
		4 = Wednesday
		5 = Thursday
		6 = Friday
		7 = Saturday
		*/
		if (w == 2) { //start on monday
			TimetableSession timetableSession = (TimetableSession) db.get("select t from TimetableSession t " +
					"where t.session.id = '" + session.getId() + "'");
			
			if (timetableSession == null) {
				timetableSession = new TimetableSession();
				db.begin();
				timetableSession.setSession(session);
				timetableSession.setStartDate(date.getTime());
				db.persist(timetableSession);
				db.commit();
			} else {
				db.begin();
				timetableSession.setStartDate(date.getTime());
				db.commit();
			}
		}
		
	}
	
	/**
	 * Returns the Monday of the week holding the session's start date, with a Sunday start moved
	 * forward a day. A Thursday (DAY_OF_WEEK 5) moves back 3 days; a Sunday (1) moves forward 1; a
	 * Monday is kept, so the result always falls on a Monday.
	 */
	private static Date getMondayStartDate(Session session) {
		Date sessionStartDate = session.getStartDate();
		Calendar cal1 = GregorianCalendar.getInstance();
		cal1.setTime(sessionStartDate);
		int w = cal1.get(Calendar.DAY_OF_WEEK);
		
		if (w > 2) {
			cal1.add(Calendar.DATE, 2 - w);
		} else if (w == 1) {
			cal1.add(Calendar.DATE, 1);
		}
		
		return cal1.getTime();
	}
	
	/**
	 * Puts the first and last dates of a week into the context: start_date is the timetable start
	 * plus (weekNumber - 1) times 7 days, and end_date is 6 days later. With a Monday 6 January
	 * start, week 3 runs from 20 to 26 January. A week number of 1 or less stays at the start
	 * date.
	 */
	private void showSessionDates(int weekNumber, Session session) {
		Date eventStartTime = null;
		Date eventEndTime = null;
		
		TimetableSession timetableSession = (TimetableSession) db.get("select t from TimetableSession t " +
				"where t.session.id = '" + session.getId() + "'");
		
		// A missing TimetableSession is created from getMondayStartDate. That date is always a
		// Monday, so setStartDate stores it and the second lookup finds the row.
		if (timetableSession == null) {
			setStartDate(session, getMondayStartDate(session));
			
			timetableSession = (TimetableSession) db.get("select t from TimetableSession t " +
					"where t.session.id = '" + session.getId() + "'");
		}
		
		if (timetableSession != null){
			Date sessionStartDate = timetableSession.getStartDate();
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(sessionStartDate);
			
			if (weekNumber > 1){
				cal.add(Calendar.DATE, (weekNumber - 1) * 7);
			}

			eventStartTime =  cal.getTime();
			context.put("start_date", eventStartTime);
			
			cal = GregorianCalendar.getInstance();
			cal.setTime(eventStartTime);
			cal.add(Calendar.DATE, 6);
			eventEndTime =  cal.getTime();
			context.put("end_date", eventEndTime);
		} else {
			context.remove("start_date");
			context.remove("end_date");
		}
	}
	
	/**
	 * String.valueOf turns a missing id into the text "null", so a missing parameter matches no
	 * row instead of throwing.
	 */
	private List getTeachersForSubjectSection(String subjectId, String sectionId) {
		String query = "select distinct t from TeacherSubject ts JOIN ts.teacher t where " +
			"ts.subject.id = :subjectId " +
			"and ts.section.id = :sectionId";
		
		Hashtable params = new Hashtable();
		params.put("subjectId", String.valueOf(subjectId));
		params.put("sectionId", String.valueOf(sectionId));
		return db.list(query, params);
	}
	
	/**
	 * Same as getTeachersForSubjectSection without the section condition, ordered by teacher name.
	 */
	private List getTeachersForSubject(String subjectId) {
		String query = "select distinct t from TeacherSubject ts JOIN ts.teacher t where " +
			"ts.subject.id = :subjectId order by t.name";
		Hashtable params = new Hashtable();
		params.put("subjectId", String.valueOf(subjectId));
		return db.list(query, params);
	}
	
	/**
	 * This undoes the newest generation run by deleting every SlotClassroom with that campus's
	 * latest createId, and its Classroom.
	 */
	private void undoLastGeneration() {
		// Ordering by createDate descending makes the first createId the newest run for this
		// campus. Each row is then removed in its own transaction, and with no createIds nothing
		// happens.
		List createIds = db.list("select distinct sc.createId from SlotClassroom sc where sc.campus.id = '" + campus.getId() + "' and sc.createId is not null order by sc.createDate desc");
		
		if (createIds.size() > 0) {
			String createId = (String) createIds.get(0);
			
			String query = "select sc from SlotClassroom sc where " +
					"sc.campus.id = '" + campus.getId() + "' " +
					"and sc.createId = '" + createId + "'";
			
			List subjectClassrooms = db.list(query);

			for (Iterator i = subjectClassrooms.iterator(); i.hasNext();) {
				SlotClassroom sc = (SlotClassroom) i.next();
				
				Slot slot = sc.getSlot();
				Classroom classroom = sc.getClassroom();
				
				slot.getClassrooms().remove(classroom);
				slot.getSlotClassrooms().remove(sc);
				db.begin();
				db.remove(sc);
				db.remove(classroom);
				db.commit();
			}
		}
	}
	
	/**
	 * Clears every class of one week for this campus. The SlotWeek is found by session and week
	 * number, and the week's slots are gathered as seven lists, one per day from posY 1 to 7, each
	 * in posX order. All removals share one transaction, and a week that does not exist leaves
	 * selectedSWeek null.
	 */
	private void emptyTimetable() {
		String sessionId = request.getParameter("session_id");
		int weekNumber = Integer.parseInt(request.getParameter("week_number"));
		Hashtable weekParams = new Hashtable();
		weekParams.put("sessionId", String.valueOf(sessionId));
		weekParams.put("weekNumber", weekNumber);
		SlotWeek selectedSWeek = (SlotWeek) getFirst("select sw from SlotWeek sw " +
				"where sw.session.id = :sessionId " +
				"and sw.weekNumber = :weekNumber", weekParams);

		List allSlots = new ArrayList();
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 1 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 2 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 3 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 4 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 5 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 6 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 7 " +
				"and s.slotWeek.id = '" + selectedSWeek.getId() + "' order by s.posX"));
		
		List classrooms = new ArrayList();
		List slotClassrooms = new ArrayList();
		db.begin();
		// The classrooms and slotClassrooms lists are never cleared between slots. Each later
		// slot therefore iterates over entries gathered from earlier slots as well, and calls
		// remove on them again.
		for (Iterator i = allSlots.iterator(); i.hasNext();) {
			List slots = (List) i.next();
			for (Iterator i2 = slots.iterator(); i2.hasNext();) {
				Slot slot = (Slot) i2.next();

				classrooms.addAll(slot.getClassrooms());

				for (Iterator i3 = classrooms.iterator(); i3.hasNext();) {
					Classroom classroom = (Classroom) i3.next();
					slot.removeClassSession(classroom);
					db.remove(classroom);
				}

				slotClassrooms.addAll(slot.getSlotClassrooms());

				for (Iterator i3 = slotClassrooms.iterator(); i3.hasNext();) {
					SlotClassroom sc = (SlotClassroom) i3.next();
					slot.getSlotClassrooms().remove(sc);
					db.remove(sc);
				}
			}
		}
		db.commit();
	}
	
	/**
	 * Replaces the week given by session_id and week_number with a copy of the week given by
	 * timetableSessionId and week_copy. Each source cell's classes are recreated at the same posX
	 * and posY of the target week.
	 */
	private void copyTimetable() {
		// The target is emptied first, so the copy always replaces the timetable instead of
		// merging with it.
		emptyTimetable();
		
		String sessionId = request.getParameter("session_id");
		int weekNumber = Integer.parseInt(request.getParameter("week_number"));
		Hashtable weekParams = new Hashtable();
		weekParams.put("sessionId", String.valueOf(sessionId));
		weekParams.put("weekNumber", weekNumber);
		SlotWeek selectedSWeek = (SlotWeek) getFirst("select sw from SlotWeek sw " +
				"where sw.session.id = :sessionId " +
				"and sw.weekNumber = :weekNumber", weekParams);
		
		// week_copy, like week_number, is parsed with no fallback.
		int weekToCopy = Integer.parseInt(request.getParameter("week_copy"));
		
		String timetableSessionId = getParam("timetableSessionId");
		Hashtable copyParams = new Hashtable();
		copyParams.put("sessionId", timetableSessionId);
		copyParams.put("weekNumber", weekToCopy);
		SlotWeek swc = (SlotWeek) getFirst("select sw from SlotWeek sw " +
				"where sw.session.id = :sessionId " +
				"and sw.weekNumber = :weekNumber", copyParams);
		
		List allSlots = new ArrayList();
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 1 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 2 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 3 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 4 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 5 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 6 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		allSlots.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 7 " +
				"and s.slotWeek.id = '" + swc.getId() + "' order by s.posX"));
		
		Map copiedCombineIds = new HashMap();
		for (Iterator i = allSlots.iterator(); i.hasNext();) {
			List slotsToCopy = (List) i.next();
			for (Iterator i2 = slotsToCopy.iterator(); i2.hasNext();) {
				Slot slotCopyFrom = (Slot) i2.next();
				
				int posX = slotCopyFrom.getPosX();
				int posY = slotCopyFrom.getPosY();
				String query = "select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = " + posY +
						" and s.posX = " + posX +
						" and s.slotWeek.id = '" + selectedSWeek.getId() + "'";
				Slot currentSlot = (Slot) db.get(query);
				if (currentSlot != null) {
					// Each classroom in the source cell is recreated in the slot at the same posX
					// and posY of the target week. Classrooms with no section or no type are
					// skipped, as are exams. combineSlotNo is carried over; each copied multi-cell
					// run gets a new combineId of its own, shared only by the cells of that run.
					for (Iterator i3 = slotCopyFrom.getClassrooms().iterator(); i3.hasNext();){
						Classroom s = (Classroom) i3.next();
						if (s.getClassroomSection() == null) {
							continue;
						}
						if (s.getClassroomSection().getClassroomType() == null) {
							continue;
						}
						if (s.getClassroomSection().getClassroomType().getExamType()){
							//exams are not copied
							continue;
						}
						// copiedCombineIds maps each source combineId to one new UID, so cells of
						// one source run share a new id and separate runs stay apart. A class with
						// a null combineId gets no entry, and HashMap.get(null) returns null, so
						// its copy has no combineId.
						if (s.getCombineId() != null && !copiedCombineIds.containsKey(s.getCombineId())) {
							copiedCombineIds.put(s.getCombineId(), UniqueID.getUID());
						}
						
						// The copy takes subject, topic, section, room, teacher, co-teachers,
						// combineSlotNo, the combined flag and group number from the source class;
						// the template lookup in persistSlotClassroom fills in the rest.
						createSlotClassroom(
		        			currentSlot,
		        			s.getSubject(),
		        			s.getSubjectTopic(),
		        			s.getClassroomSection(),
		        			s.getRoom(),
		        			s.getTeacher(),
		        			s.getCoTeachers(),
		        			s.getCombineSlotNo(),
		        			s.getCombined(),
		        			(String) copiedCombineIds.get(s.getCombineId()),
		        			null,
		        			s.getGroupNumber());
					}
				} else {
					// A source cell with no matching cell in the target week is skipped with a
					// console warning, and its classes are not copied.
					System.out.println("WARNING: SLOT " + posX + ", " + posY + " IS NULL!");
				}
			}
		}
		
		loadTimetable();
	}

	/**
	 * Builds the editable timetable view. The week comes from the chosen ActivitySessionDate, or
	 * from the first date of the session's first activity, and week_number in the request
	 * overrides it. The count of templates due in that week and span, the week's slots and
	 * weeksLeft are then put into the context.
	 */
	private void loadTimetable() {
		viewTemplate = this.viewPath + "/div_timetable_main.vm";
		loadLookupLists();
		
		int weekNumber = 1;
		int startWeek = 1;
		int endWeek = 1;
		String sessionId = request.getParameter("session_id");
		Session selectedSession = db.find(Session.class, sessionId);
		
		Hashtable activityParams = new Hashtable();
		activityParams.put("sessionId", String.valueOf(sessionId));
		activityParams.put("campusId", campus.getId());
		List activitySessions = db.list("select a from ActivitySession a " +
				"where a.session.id = :sessionId" +
				" and a.campus.id = :campusId", activityParams);
		
		context.put("activitySessions", activitySessions);
		
		ActivitySession a = null;
		ActivitySessionDate sd = null;
		String sdId = getParam("activitySessionDateId");
		if (!"".equals(sdId)) {
			sd = db.find(ActivitySessionDate.class, sdId);
			a = sd.getActivitySession();
		}
		
		if (a == null && activitySessions.size() > 0) {
			a = (ActivitySession) activitySessions.get(0);
			List asd = a.getDateList();
			if (asd.size() > 0) {
				sd = (ActivitySessionDate) asd.get(0);
			} else {
				context.remove("activitySessionDate");
			}
		}
		
		context.put("activitySessionDate", sd);
		if (sd != null) {
			context.put("activitySession", sd.getActivitySession());
			// SlotWeekUtil maps the activity date's start and end to week numbers; the start week
			// becomes the default week shown.
			startWeek = SlotWeekUtil.getWeekOfGivenDate(db, selectedSession, sd.getStartDate());
			endWeek = SlotWeekUtil.getWeekOfGivenDate(db, selectedSession, sd.getEndDate());
			
			weekNumber = startWeek;
		} else {
			context.remove("activitySession");
		}
		
		if (request.getParameter("week_number") != null && !"".equals(request.getParameter("week_number"))) {
			try {
				weekNumber = Integer.parseInt(request.getParameter("week_number"));
			} catch (Exception e){}
		}
		
		context.put("weekNumberStart", startWeek);
		context.put("weekNumberEnd", endWeek);
		
		String spanWeeks = getParam("spanWeeks");
		String tagNumber = getParam("tagNumber");
		String excludeTagNumber = getParam("excludeTagNumber");
		String skipHolidays = getParam("skipHolidays");
		// spanWeeks defaults to "1"; any other non-numeric value makes parseInt throw below.
		if ("".equals(spanWeeks)) {
			spanWeeks = "1";
		}
		
		context.put("spanWeeks", spanWeeks);
		context.put("tagNumber", tagNumber);
		context.put("excludeTagNumber", excludeTagNumber);
		context.put("skipHolidays", skipHolidays);
		
		int span = Integer.parseInt(spanWeeks);
		List ct = AutoGenerateTimeTable.getClassroomTemplates(db, tagNumber, excludeTagNumber, weekNumber, span, campus);
		int count = ct.size();
		context.put("countClassroomTemplates", count);
		
		loadWeekSlots(selectedSession, weekNumber);
		
		int totalWeeks = getTotalWeeks(selectedSession);
        
        // weeksLeft is the total week count minus the week shown: with 13 weeks and week 4 shown,
        // 9.
        int weeksLeft = totalWeeks - weekNumber;
        context.put("weeksLeft", weeksLeft);
	}
	
	/**
	 * Used after a move. It reads the week from the weekNumber parameter and falls back to the
	 * current week of the session.
	 */
	private void loadWeekTimetable() {
		viewTemplate = this.viewPath + "/div_timetable_main2.vm";
		
		String sessionId = request.getParameter("session_id");
		Session session = db.find(Session.class, sessionId);
		int weekNumber = 1;
		if (request.getParameter("weekNumber") != null && !"".equals(request.getParameter("weekNumber"))) {
			try {
				weekNumber = Integer.parseInt(request.getParameter("weekNumber"));
			} catch (Exception e){}
		} else {
			weekNumber = getCurrentWeekNumber(session);
		}
		
		loadWeekSlots(session, weekNumber);
	}
	
	/**
	 * Puts one week's grid into the context as seven slot lists, one per day in posX order. The
	 * week number and session id are also stored in the HTTP session. SlotUtil.updateSlotWeek
	 * supplies the SlotWeek for this campus, session and week.
	 */
	private void loadWeekSlots(Session session, int weekNumber) {
		context.put("week_number", Integer.toString(weekNumber));
		context.put("selected_session", session);

		request.getSession().setAttribute("weekNumber", weekNumber);
		request.getSession().setAttribute("sessionId", session.getId());
		
		putWeekCount(session);
		
		showSessionDates(weekNumber, session);
		
		context.remove("filtered");
		
		SlotWeek slotWeek = SlotUtil.updateSlotWeek(session, campus, weekNumber, Constants.numberOfSlots);
		TimetableSession timetableSession = (TimetableSession) db.get("select t from TimetableSession t where " +
				"t.session.id = '" + session.getId() + "'");
		Date startDate = null;
		if (timetableSession != null) {
			startDate = timetableSession.getStartDate();
		}
		List slotLists = new ArrayList();
		
		Map slotDates = new HashMap();
		context.put("slotDates", slotDates);
		// Each day's date is the timetable start plus (week - 1) times 7 plus (posY - 1) days.
		// With a Monday 6 January start, week 2 and posY 3 give 15 January; for week 1 the formula
		// reduces to posY - 1, which the first branch uses. No start date leaves slotDates empty.
		for (int i=1; i<8; i++) {
			Calendar date = Calendar.getInstance();
			if (startDate != null){
				date.setTime(startDate);
				int weekNo = slotWeek.getWeekNumber();
				int posY = i;
				if (weekNo == 1) {
					date.add(Calendar.DATE, posY - 1);
				} else {
					date.add(Calendar.DATE, (weekNo-1)*7 + posY - 1);
				}
				slotDates.put(new Integer(i), date.getTime());
			}
			
			String query = "select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = " + i + " " +
					"and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX";
			
			slotLists.add(db.list(query));
		}
		
		List classrooms = db.list("select c from educate.timetabling.entity.Classroom c where c.slot.slotWeek.session.id = '" 
				+ session.getId() + "' and c.campus.id = '" + campus.getId() + "' and c.slot.slotWeek.weekNumber = " + weekNumber);
		// slotEmpty is set when the week holds no Classroom for this campus.
		if (classrooms.size() == 0) {
			context.put("slotEmpty", true);
		} else {
			context.remove("slotEmpty");
		}
		
		context.put("slot_list", slotLists);
	}
	
	/**
	 * Shows one student's week: the session comes from session_id or else
	 * StudentRegistrationUtil's current session, and the week from week_number or else the current
	 * week. The student is found by matric_no, or by the login name in student mode. The filter
	 * ids are the text "null" so the template can tell a student filter from a subject or room
	 * filter.
	 */
	private void filterStudentTimetable() {
		viewTemplate = this.viewPath + "/div_timetable_main.vm";
		Session selectedSession = null;
		String sessionId = request.getParameter("session_id");
		if (sessionId != null && !"".equals(sessionId)) {
			selectedSession = db.find(Session.class, sessionId);
		} else {
			selectedSession = StudentRegistrationUtil.getCurrentSession();
		}
		
		int weekNumber = 1;
		if (request.getParameter("week_number") != null && !"".equals(request.getParameter("week_number"))) {
			try {
				weekNumber = Integer.parseInt(request.getParameter("week_number"));
			} catch (Exception e){}
		} else {
			weekNumber = getCurrentWeekNumber(selectedSession);
		}
		
		context.put("week_number", Integer.toString(weekNumber));
		context.put("selected_session", selectedSession);

		request.getSession().setAttribute("weekNumber", weekNumber);
		request.getSession().setAttribute("sessionId", selectedSession.getId());
		
		putWeekCount(selectedSession);
		
		showSessionDates(weekNumber, selectedSession);
		
		Student student = null;
		if (!studentMode) {
			String matricNo = request.getParameter("matric_no");
			
			Hashtable studentParams = new Hashtable();
			// A missing matric_no becomes the text "null" through String.valueOf, which finds no
			// student and takes the else branch below.
			studentParams.put("matricNo", String.valueOf(matricNo));
			student = (Student) getFirst("select s from Student s " +
					"where s.matricNo = :matricNo", studentParams);
		} else {
			String loginName = (String) request.getSession().getAttribute("_portal_login");
			
			Hashtable studentParams = new Hashtable();
			studentParams.put("matricNo", String.valueOf(loginName));
			student = (Student) getFirst("select s from Student s " +
					"where s.matricNo = :matricNo", studentParams);
		}
		
		if (student != null){
			context.put("filtered", true);
			context.put("filterSubjectId", "null");
			context.put("filterSectionId", "null");
			context.put("filterRoomId", "null");
			context.put("filterTeacherId", "null");
			context.put("filterStudentId", student.getId());
			context.put("student", student);
	
			context.put("filterStudentId", student.getId());
			// All subjects on the student's StudentStatus for the selected session feed the grid.
			String query = "select subjs from StudentStatus st join st.studentSubjects subjs where st.session.id = '" + selectedSession.getId() + "' and st.student.id = '" + student.getId() + "'";
			
			List studentSubjects = db.list(query);
			List slotList = getStudentTimetableSlots(selectedSession.getId(), weekNumber, studentSubjects);

			context.put("slot_list", slotList);
			
		} else {
			context.remove("student");
			context.remove("slot_list");
		}
	}
	
	/**
	 * Chooses the filter: student mode and a given matric_no go to the student view, and a blank
	 * matric_no applies the subject, section, room and teacher filters instead.
	 */
	private void filterTimetable() {
		if (studentMode) {
			filterStudentTimetable();
			return;
		}
		
		String matricNo = request.getParameter("matric_no");
		
		if (matricNo == null || "".equals(matricNo)) {
			viewTemplate = this.viewPath + "/div_timetable_main.vm";
			loadLookupLists();
			
			String sessionId = request.getParameter("session_id");
			Session session = db.find(Session.class, sessionId);
			
			loadFilteredTimetable(session);
			
			context.remove("matric_no");
			
			return;
		}
		
		filterStudentTimetable();
		context.put("matric_no", matricNo);
	}
	
	/**
	 * The teacher filter checks the main teacher or any co-teacher. A room filter also matches
	 * combined rooms that contain the filtered room.
	 */
	private void loadFilteredTimetable(Session selectedSession) {
		int weekNumber = 1;
		if (request.getParameter("week_number") != null && !"".equals(request.getParameter("week_number"))) {
			try {
				weekNumber = Integer.parseInt(request.getParameter("week_number"));
			} catch (Exception e){}
		} else {
			weekNumber = getCurrentWeekNumber(selectedSession);
		}
		
		context.put("week_number", Integer.toString(weekNumber));
		context.put("selected_session", selectedSession);

		request.getSession().setAttribute("weekNumber", weekNumber);
		request.getSession().setAttribute("sessionId", selectedSession.getId());
		
		putWeekCount(selectedSession);
		
		showSessionDates(weekNumber, selectedSession);
		
		String subjectId = getParam("filter_subject_id");
		if (!"".equals(subjectId)){
			Subject subject = db.find(Subject.class, subjectId);
			context.put("subject", subject);
		} else {
			context.remove("subject");
		}
		
		String roomId = getParam("filter_room_id");
		if (!"".equals(roomId)){
			Room room = db.find(Room.class, roomId);
			context.put("room", room);
		} else {
			context.remove("room");
		}

		String teacherId = getParam("filter_teacher_id");
		if (!"".equals(teacherId)){
			Teacher teacher = db.find(Teacher.class, teacherId);
			context.put("teacher", teacher);
		} else {
			context.remove("teacher");
		}

		String sectionId = getParam("filter_classroomSection_id");
		if (!"".equals(sectionId)){
			ClassroomSection section = db.find(ClassroomSection.class, sectionId);
			context.put("classroom", section);
		} else {
			context.remove("classroom");
		}

		context.put("filtered", true);
		context.put("filterSubjectId", !"".equals(subjectId) ? subjectId : "null");
		context.put("filterSectionId", !"".equals(sectionId) ? sectionId : "null");
		context.put("filterRoomId", !"".equals(roomId) ? roomId : "null");
		context.put("filterTeacherId", !"".equals(teacherId) ? teacherId : "null");
		
		context.put("filtered", true);
		
		// The rooms counted for a room filter are the filtered room plus every room with combined
		// = 1 whose combinedRooms list contains it.
		List combinedRooms = new ArrayList();
		if (roomId != null && !"".equals(roomId)){
			Room filteredRoom = db.find(Room.class, roomId);
			List ctr = db.list("select r from educate.timetabling.entity.Room r where r.combined = 1");
			for (Iterator i = ctr.iterator(); i.hasNext();){
				Room checkRoom = (Room) i.next();
				if (checkRoom.getCombinedRooms().contains(filteredRoom)){
					combinedRooms.add(checkRoom);
				}
			}
		}
		
		TimetableSession timetableSession = (TimetableSession) db.get("select t from TimetableSession t " +
				"where t.session.id = '" + selectedSession.getId() + "'");
		// No null check is needed, because showSessionDates above creates the TimetableSession for
		// this session when it is missing.
		Date startDate = timetableSession.getStartDate();
		
		//all slots
		SlotWeek selectedSWeek = (SlotWeek) db.get("select sw from SlotWeek sw " +
				"where sw.session.id = '" + selectedSession.getId() + "' " +
				"and sw.weekNumber = " + weekNumber);
		
		List allSlots = new ArrayList();
		Map slotDates = new HashMap();
		context.put("slotDates", slotDates);
		
		if (selectedSWeek != null) {
			for (int i=1; i<8; i++){
				Calendar date = Calendar.getInstance();
				if (startDate != null){
					date.setTime(startDate);
			        int weekNo = selectedSWeek.getWeekNumber();
			        int posY = i;
			        if (weekNo == 1){
			        	date.add(GregorianCalendar.DATE, posY - 1);
			        } else {
			        	date.add(GregorianCalendar.DATE, (weekNo-1)*7 + posY - 1);
			        }
					slotDates.put(new Integer(i), date.getTime());
				}
				// distinct is needed because the left join on coTeachers repeats a SlotClassroom
				// once per co-teacher.
				String query0 = "select distinct c from Slot s join s.slotClassrooms c left join c.classroom.coTeachers ct ";
				String query1 = " where s.slotWeek.id = '" + selectedSWeek.getId() + "' and s.posY = " + i + " ";
				String query = query0 + query1;
				query += " and s.campus.id = '" + campus.getId() + "' ";
				Hashtable filterParams = new Hashtable();
				
				if (subjectId != null && !"".equals(subjectId)) {
					query += " and c.classroom.subject.id = :subjectId ";
					filterParams.put("subjectId", subjectId);
				}
				
				if (sectionId != null && !"".equals(sectionId)) {
					query += " and c.classroom.classroomSection.id = :sectionId ";
					filterParams.put("sectionId", sectionId);
				}
				
				// The filtered room is a bound parameter, while each combined room's id is added
				// to the query as a literal and joined by OR inside one pair of parentheses.
				if (roomId != null && !"".equals(roomId)){
					filterParams.put("roomId", roomId);
					if (combinedRooms.size() != 0){
						query += " and (c.classroom.room.id = :roomId ";
						for (Iterator i2 = combinedRooms.iterator(); i2.hasNext();){
							Room r = (Room) i2.next();
							query += " or c.classroom.room.id = '" + r.getId() + "' ";
						}
						query += ") ";
					} else {
						query += " and c.classroom.room.id = :roomId ";
					}
				}
				// The teacher filter opens a parenthesis here and the next block closes it; both
				// test the same condition, so the parentheses always match and either the main
				// teacher or any co-teacher can match.
				if (teacherId != null && !"".equals(teacherId)) {
					query += " and ( c.classroom.teacher.id = :teacherId ";
					filterParams.put("teacherId", teacherId);
				}
				if (teacherId != null && !"".equals(teacherId)) {
					query += " or ct.id = :teacherId )";
				}
				
				query += " order by s.posX";
				
				List scs = db.list(query, filterParams);
				List slotList = new ArrayList();
				// With N = Constants.numberOfSlots, columns 1 to N - 1 each get an XSlot. A column
				// holding matched entries takes the id and date of their Slot; other columns stay
				// empty XSlots, so the grid keeps its width.
				for (int j=1; j < Constants.numberOfSlots; j++) {
					XSlot xslot = new XSlot(j, i);
					slotList.add(xslot);
					for (Iterator i2 = scs.iterator(); i2.hasNext();){
						SlotClassroom sc = (SlotClassroom) i2.next();
						
						if (sc.getSlot().getPosX() == j) {
							xslot.setId(sc.getSlot().getId());
							xslot.setSlotDate(sc.getSlot().getSlotDate());
							xslot.getSlotClassrooms().add(sc);
						}
					}
				}
				allSlots.add(slotList);
			}
		}
		
		context.put("slot_list", allSlots);
	}
	
	/**
	 * Whole days from session start to end, divided by 7 and floored, plus one. A 20-day session
	 * gives 20 / 7 = 2, so 3 weeks.
	 */
	private static int getTotalWeeks(Session session) {
		Date sessionStartDate = session.getStartDate();
		Date sessionEndDate = session.getEndDate();
		GregorianCalendar gc = new GregorianCalendar();
		Calendar cal1 = GregorianCalendar.getInstance();
		cal1.setTime(sessionStartDate);
		GregorianCalendar gc2 = new GregorianCalendar();
		Calendar cal2 = GregorianCalendar.getInstance();
		cal2.setTime(sessionEndDate);
		long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		long minute = diff/(60*1000);
		long hour = minute/60;
		long day = hour/24;
		long weeks = day/7;
		
		return (int) (weeks + 1);
	}
	
	/**
	 * Same arithmetic as getTotalWeeks, written into the context as "weeks".
	 */
	private void putWeekCount(Session session) {
		System.out.println("Get Weeks In Session : " + session.getId());
		
		Date sessionStartDate = session.getStartDate();
		Date sessionEndDate = session.getEndDate();
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(sessionStartDate);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(sessionEndDate);
		long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		long minute = diff/(60*1000);
		long hour = minute/60;
		long day = hour/24;
		long weeks = day/7;
		
		weeks += 1;
		
		context.put("weeks", (int) weeks);
	}
	
	/**
	 * Counts whole weeks from the stored timetable start to now, plus one: 17 days after the start
	 * gives 17 / 7 = 2, so week 3. With no TimetableSession it returns 1. Dates before the start
	 * divide toward zero, so 3 days before gives week 1 and 10 days before gives week 0.
	 */
	private int getCurrentWeekNumber(Session session) {
		int weekNumber = 1;
		
		Date sessionStartDate = session.getStartDate();
		Date sessionEndDate = session.getEndDate();
		GregorianCalendar gc = new GregorianCalendar();
		Calendar cal1 = GregorianCalendar.getInstance();
		cal1.setTime(sessionStartDate);
		
		Calendar cal2;
		
		TimetableSession timetableSession = (TimetableSession) db.get("select t from TimetableSession t " +
				"where t.session.id = '" + session.getId() + "'");
		
		if (timetableSession != null){
			Date startDate = timetableSession.getStartDate();
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(startDate);
			
			cal2 = GregorianCalendar.getInstance();
			long diff = cal2.getTimeInMillis() - cal.getTimeInMillis();
			long minute = diff/(60*1000);
			long hour = minute/60;
			long day = hour/24;
			long weeks = day/7;
			weeks += 1;
			weekNumber = (int) weeks;
		}
		
		return weekNumber;
	}
	
	/**
	 * Builds the student's week grid: for each day row, the SlotClassrooms of this campus and week
	 * whose classroom subject matches one of the student's subjects. Only the subject is compared,
	 * though a subject with no section is skipped, and a subject listed twice adds its entries
	 * twice. Unlike loadFilteredTimetable, no slot dates are set on the XSlots.
	 */
	private List getStudentTimetableSlots(String sessionId, int weekNumber, List studentSubjects) {
		context.put("filtered", true);
		SlotWeek selectedSWeek = (SlotWeek) db.get("select sw from SlotWeek sw " +
				"where sw.session.id = '" + sessionId + "' " +
				"and sw.weekNumber = " + weekNumber);

		List filteredSlots = new ArrayList();
		if (selectedSWeek != null) {
			for (int i=1; i<8; i++){
				String query0 = "select c from Slot s join s.slotClassrooms c";
				String query1 = " where s.campus.id = '" + campus.getId() + "' and s.slotWeek.id = '" + selectedSWeek.getId() + "' and s.posY = " + i + " ";
				String query = query0 + query1;
	
				List subjectClassrooms = new ArrayList();
				for (Iterator i2 = studentSubjects.iterator(); i2.hasNext();){
					StudentSubject studentSubject = (StudentSubject) i2.next();
					
					if (studentSubject.getSubject() == null || studentSubject.getSection() == null){
						continue;
					}
					
					String subjectId = studentSubject.getSubject().getId();
	
					String query2 = query;
					query2 += " and c.classroom.subject.id = '" + subjectId + "' ";
					
					subjectClassrooms.addAll(db.list(query2));
				}
				
				List slotList = new ArrayList();
				filteredSlots.add(slotList);
				for (int j=1; j < Constants.numberOfSlots; j++) {
					XSlot xslot = new XSlot(j, i);
					slotList.add(xslot);
					for (Iterator i2 = subjectClassrooms.iterator(); i2.hasNext();){
						SlotClassroom sc = (SlotClassroom) i2.next();
						
						if (sc.getSlot().getPosX() == j) {
							xslot.setId(sc.getSlot().getId());
							xslot.getSlotClassrooms().add(sc);
						}
					}
				}
			}
		}
		
		return filteredSlots;
	}
	
	/**
	 * Fills the option lists shared by the filter and placement forms. sessions and
	 * timetableSessions come from the same query on pathNo 10000.
	 */
	private void loadLookupLists() {
		System.out.println("loadParameters");
		
		List subjects = db.list("select s from Subject s order by s.code");
		context.put("subjects", subjects);
		
		List sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
		context.put("sessions", sessions);
		
		List rooms =db.list("select r from educate.timetabling.entity.Room r order by r.code");
		context.put("rooms", rooms);
		
		List teachers = db.list("select t from educate.sis.struct.entity.Teacher t order by t.name");
		context.put("teachers", teachers);
		
		List classroomSections = db.list("select r from ClassroomSection r order by r.sequence");
		context.put("classroomSections", classroomSections);
		
		List timetableSessions = db.list("select s from Session s where s.pathNo = 10000 order by s.startDate");
		context.put("timetableSessions", timetableSessions);
		System.out.println("timetableSessions = " + timetableSessions);
	}

	/**
	 * Prints the week count for the Session whose id is passed to db.find, using the same
	 * arithmetic as putWeekCount.
	 */
	public static void main(String[] args) {
		Date sessionStartDate;
		Date sessionEndDate;
		DbPersistence db = new DbPersistence();
		Session session = db.find(Session.class, "2016");
		sessionStartDate = session.getStartDate();
		sessionEndDate = session.getEndDate();
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(sessionStartDate);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(sessionEndDate);
		long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		long minute = diff/(60*1000);
		long hour = minute/60;
		long day = hour/24;
		long weeks = day/7;
		
		weeks += 1;
		
		System.out.println(weeks);
		
	}
	
	/**
	 * Runs a named-parameter query and returns its first row, or null when the result is null or
	 * empty.
	 */
	private Object getFirst(String query, Hashtable params) {
		List results = db.list(query, params);
		return (results == null || results.isEmpty()) ? null : results.get(0);
	}
}
