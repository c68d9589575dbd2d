/*
 * Builds timetable entries for one campus automatically, from classroom templates. An entry method
 * reads the session, week, span and tag filters from the request and selects the templates that
 * have no combined-slot classroom yet in that week range. It passes them to scheduleTemplates,
 * which loads each week's slots by day and tries each template on some day, starting at a random
 * position. A run of slots is accepted only when RoomUtil finds a room and TimetableConflict
 * passes every slot in the run. A Classroom and a SlotClassroom are then persisted for each slot,
 * for the template and for its equivalent-subject templates. Conflict messages, the failure count
 * and the conflict tester's options stay on the instance between calls, so set the options before
 * generating.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.EquivalentSubjectGroup;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.State;
import educate.timetabling.entity.StudentSubjectGroup;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import lebah.db.UniqueID;

/**
 * Holds the campus, its state, the conflict tester and the outcome of the last run. Each generate
 * call reads its own parameters from the request it is given.
 */
public class AutoGenerateTimeTable {

	private DbPersistence persistence;
	/**
	 * Two kinds of text end up here. The already-placed and no-room cases append a line starting
	 * with "<br/>", while a conflict replaces the whole text with the tester's message.
	 */
	private String conflictMessage;
	private List failedTemplates;
	/**
	 * The constructor always replaces this default with the number of SlotTime rows for the
	 * campus's state.
	 */
	private int maxSlots = 10; // maximum timeslots used in schedules
	/**
	 * When true, scheduleTemplate walks the days in order 1 to 7 instead of in its random order.
	 * Each entry method sets it before scheduling.
	 */
	private boolean generateNext = false;
	/**
	 * Every slot test goes through this one tester, so the set*Conflict options below apply to all
	 * later runs.
	 */
	private TimetableConflict conflictTester = null;

	private List conflictList = new ArrayList();

	/**
	 * Holds the instance that getInstance creates on its first call.
	 */
	private static AutoGenerateTimeTable instance = null;

	/**
	 * Stored on every SlotClassroom that saveClassroom creates.
	 */
	private String createId = "";
	/**
	 * When true, scheduleTemplates calls ClassroomUtil.updateStudentClassroom for each template
	 * before trying to place it.
	 */
	private boolean updateStudentClassroom = false;
	private boolean skipHolidays = false;
	private HttpServletRequest request;
	private Campus campus;
	private State state;
	/**
	 * Counts the templates that scheduleTemplate could not place. A template skipped for having no
	 * subject or section is not counted.
	 */
	private int failedTemplateCount = 0;

	/**
	 * The campus must have a state, because the slot count query and later slot lookups use its
	 * id.
	 */
	public AutoGenerateTimeTable(HttpServletRequest request, DbPersistence persistence, Campus campus) {
		this.request = request;
		this.persistence = persistence;
		this.campus = campus;
		this.state = campus.getState();
		this.conflictMessage = "";
		failedTemplateCount = 0;
		// maxSlots becomes the number of time slots defined for the state. It bounds start
		// positions and sets the default last position for each template.
		String queryState = "select count(st) from SlotTime st where st.state.id = '" + state.getId() + "'";
		long lSlotsCount = (Long) persistence.get(queryState);
		this.maxSlots = (int) lSlotsCount;
		conflictTester = new TimetableConflict(request, persistence);
	}
	
	/**
	 * The first call creates the shared instance. Later calls return that instance and ignore the
	 * request, persistence and campus passed in.
	 */
	public AutoGenerateTimeTable getInstance(HttpServletRequest request, DbPersistence persistence, Campus campus) {
		if (instance == null) {
			instance = new AutoGenerateTimeTable(request, persistence, campus);
		}
		return instance;
	}

	/**
	 * @return the updateStudentClassroom
	 */
	public boolean isUpdateStudentClassroom() {
		return updateStudentClassroom;
	}

	/**
	 * @param updateStudentClassroom
	 *            the updateStudentClassroom to set
	 */
	public void setUpdateStudentClassroom(boolean updateStudentClassroom) {
		this.updateStudentClassroom = updateStudentClassroom;
	}

	/**
	 * @return the createId
	 */
	public String getCreateId() {
		return createId;
	}

	/**
	 * @param createId
	 *            the createId to set
	 */
	public void setCreateId(String createId) {
		this.createId = createId;
	}

	/**
	 * This and the three setters below forward to the conflict tester and change how every later
	 * testConflict call judges a slot.
	 */
	public void setClusterConflict(boolean clusterConflict) {
		conflictTester.setClusterConflict(clusterConflict);
	}

	public void setProgramStructureConflict(boolean programStructureConflict) {
		conflictTester.setProgramStructureConflict(programStructureConflict);
	}

	public void setApplySoftConstraint(boolean applySoftConstraint) {
		conflictTester.setApplySoftConstraint(applySoftConstraint);
	}

	public void setStudentsConflict(boolean studentsConflict) {
		conflictTester.setStudentsConflict(studentsConflict);
	}

	public int getMaxSlots() {
		return maxSlots;
	}

	public void setMaxSlots(int maxSlots) {
		this.maxSlots = maxSlots;
	}

	public String getConflictMessage() {
		return conflictMessage;
	}

	public List getFailedTemplates() {
		return this.failedTemplates;
	}

	/**
	 * Resets to zero only in the constructor and in nextAutoGenerateTimetable, so repeated
	 * autoGenerateTimetable calls keep adding to the total.
	 */
	public int numberOfFailedTemplates() {
		return failedTemplateCount;
	}

	/**
	 * Generates the requested week range. Before scheduling, it links each template to the
	 * templates of its equivalent subjects, so one placement also places those.
	 */
	public void autoGenerateTimetable(HttpServletRequest request) {
		this.request = request;
		String sessionId;
		int weekNumber, spanWeeks = 1;
		try {
			// A missing or non-numeric spanWeeks parameter leaves the span at 1, because the
			// exception is ignored.
			spanWeeks = Integer.parseInt(request.getParameter("spanWeeks"));
		} catch (Exception ex) {}
		this.generateNext = false;
		sessionId = request.getParameter("session_id");
		// week_number must be present and numeric, or this throws NumberFormatException.
		weekNumber = Integer.parseInt(request.getParameter("week_number"));
		// The session id has its quotes doubled before it goes into the query.
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where sw.session.id = '" + quoteLiteral(sessionId) + "' and sw.weekNumber = " + weekNumber);
		String tagNumber = request.getParameter("tagNumber");
		String excludeTagNumber = request.getParameter("excludeTagNumber");
		String skipHolidaysChar = request.getParameter("skipHolidays");
		if (skipHolidaysChar == null) skipHolidaysChar = "";
		// Only the exact value "1" turns holiday skipping on. Anything else, including a missing
		// parameter, turns it off.
		skipHolidays = "1".equals(skipHolidaysChar);
		conflictTester.setSkipHolidays(skipHolidays);
		List tempList = getClassroomTemplates(persistence, tagNumber, excludeTagNumber, weekNumber, spanWeeks, campus);
		List temps = new ArrayList();
		List tempsEq = new ArrayList();
		for (Iterator iterator = tempList.iterator(); iterator.hasNext();) {
			ClassroomTemplate temp = (ClassroomTemplate) iterator.next();
			// The equivalents are rebuilt on each run, so links from an earlier call do not carry
			// over.
			temp.getEquivalentClassrooms().clear();
			EquivalentSubjectGroup eq = (EquivalentSubjectGroup) persistence.get("select eq from EquivalentSubjectGroup eq Join eq.subjects s where s.id = '" + temp.getSubject().getId() + "'");
			if (eq != null) {
				for (Iterator iterator2 = eq.getSubjects().iterator(); iterator2.hasNext();) {
					Subject subject = (Subject) iterator2.next();
					String subId = subject.getId();
					// The template's own subject is skipped. Only the other subjects of the group
					// are paired with it.
					if (!subId.equals(temp.getSubject().getId())) {
						String sectionId = temp.getSection().getId();
						int seq = temp.getSequence();
						// An equivalent template must match the subject and every placement key:
						// section, sequence, study mode, campus and schedule type.
						ClassroomTemplate eqTemplate = (ClassroomTemplate) persistence.get(
								"select c from ClassroomTemplate c where c.subject.id = '" + subId + "' "
								+ " and c.section.id = '" + sectionId + "' "
								+ " and c.sequence = " + seq
								+ " and c.studyMode.id = '" + temp.getStudyMode().getId() + "' "
								+ " and c.campus.id = '" + temp.getCampus().getId() + "' "
								+ " and c.scheduleType = " + temp.getScheduleType());
						// tempsEq records the templates already claimed, so no template is
						// attached as an equivalent twice.
						if (eqTemplate != null && !tempsEq.contains(eqTemplate)) {
							temp.getEquivalentClassrooms().add(eqTemplate);
							tempsEq.add(eqTemplate);
						}
					}
				}
			}
			// A template is left out only if an earlier template in the loop has already claimed
			// it as an equivalent. It is then placed together with that earlier template and not
			// on its own.
			if (!tempsEq.contains(temp)) {
				temps.add(temp);
			}
		}
		scheduleTemplates(slotWeek, temps, spanWeeks);
	} // end of autoGenerateTimetable

	/**
	 * Returns the campus templates whose subject and section have no combined-slot classroom
	 * (combineSlotNo 1) yet in the week range. A span above 1 selects scheduleType 1, and a single
	 * week selects scheduleType 0. Templates come sorted by classroom type priority, then group
	 * number. A null or empty tag parameter filters nothing, and a tag that is not a number throws
	 * NumberFormatException.
	 */
	public static List getClassroomTemplates(DbPersistence persistence, String tagNumber, String excludeTagNumber, int weekNumber, int spanWeeks, Campus campus) {
		List ctmps = new ArrayList();
		String query = "select ct from ClassroomTemplate ct where ct.campus.id = '" + campus.getId() + "' ";
		if (spanWeeks > 1) {
			query += " and ct.scheduleType = 1 ";
		} else {
			query += " and ct.scheduleType = 0 ";
		}
		if (tagNumber != null && !"".equals(tagNumber)) {
			// numberLiteral turns the tag into a plain long before it goes into the query.
			query += "and ct.tagNumber = " + numberLiteral(tagNumber) + " ";
		}
		if (excludeTagNumber != null && !"".equals(excludeTagNumber)) {
			query += " and ct.tagNumber <> " + numberLiteral(excludeTagNumber) + " ";
		}
		List templates = persistence.list(query + " order by ct.section.classroomType.priority, ct.groupNumber");
		for (Iterator it = templates.iterator(); it.hasNext();) {
			ClassroomTemplate template = (ClassroomTemplate) it.next();
			// Marker 0 means no placed classroom has matched the template yet. The matching loop
			// below sets it to 1.
			template.setMarker(0); // not yet created
			ctmps.add(template);
		}

		// The range is inclusive. For example, week 5 with a span of 3 gives last week 7, which
		// covers weeks 5, 6 and 7.
		int lastWeek = weekNumber + spanWeeks - 1;
		String query2;
		if (spanWeeks > 1) {
			query2 = "select sc from SlotClassroom sc where sc.campus.id = '" + campus.getId() + "' and sc.classroom.combineSlotNo = 1 and sc.slot.slotWeek.weekNumber between " + weekNumber + " and " + lastWeek;
		} else {
			query2 = "select sc from SlotClassroom sc where sc.campus.id = '" + campus.getId() + "' and sc.classroom.combineSlotNo = 1 and sc.slot.slotWeek.weekNumber = " + weekNumber;
		}
		List slotClasses = persistence.list(query2 + " order by sc.classroom.subject.id, sc.classroom.classroomSection.id");

		for (Iterator iter2 = slotClasses.iterator(); iter2.hasNext();) {
			SlotClassroom slotClassroom = (SlotClassroom) iter2.next();
			// Marker 0 means this placed classroom has not yet been matched to a template.
			slotClassroom.setMarker(0); // not yet treated
		}
		for (Iterator iter = templates.iterator(); iter.hasNext();) {
			ClassroomTemplate template = (ClassroomTemplate) iter.next();
			for (Iterator iter2 = slotClasses.iterator(); iter2.hasNext();) {
				SlotClassroom slotClass = (SlotClassroom) iter2.next();
				Classroom classroom = slotClass.getClassroom();
				String sId = classroom.getSubject().getId();
				String csId = classroom.getClassroomSection().getId();
				// Once either side has marker 1, it takes no part in further matches. Each placed
				// classroom therefore cancels at most one template: two templates with the same
				// subject and section need two placed classrooms before both are dropped.
				if (slotClass.getMarker() != 0 || template.getMarker() != 0)
					continue;

				if (template.getSubject() == null || template.getSection() == null)
					continue;
				if (template.getSubject().getId().equals(sId) && template.getSection().getId().equals(csId)) {
					template.setMarker(1); // already been created
					slotClass.setMarker(1);
					continue;
				}

			} // end of looping for slot classes
		}
		// Only the templates still at marker 0 are returned, in their priority and group order.
		List tmpTemps = new ArrayList();
		for (Iterator iter = templates.iterator(); iter.hasNext();) {
			ClassroomTemplate temp = (ClassroomTemplate) iter.next();
			if (temp.getMarker() == 0)
				tmpTemps.add(temp);
		}
		return tmpTemps;
	}

	/**
	 * Schedules the same selection as autoGenerateTimetable, without the equivalent-subject pass.
	 * It also sets generateNext, so days are tried in order, and it clears the failure count
	 * first.
	 */
	public void nextAutoGenerateTimetable(HttpServletRequest request) {
		String tagNumber = request.getParameter("tagNumber");
		String excludeTagNumber = request.getParameter("excludeTagNumber");
		failedTemplateCount = 0;
		this.request = request;
		int spanWeeks = 1;
		try {
			spanWeeks = Integer.parseInt(request.getParameter("spanWeeks"));
		} catch (Exception ex) {}
		String sessionId = request.getParameter("session_id");
		int weekNumber = Integer.parseInt(request.getParameter("week_number"));
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where sw.session.id = '" + quoteLiteral(sessionId) + "' and sw.weekNumber = " + weekNumber);
		String skipHolidaysChar = request.getParameter("skipHolidays");
		if (skipHolidaysChar == null) skipHolidaysChar = "";
		skipHolidays = "1".equals(skipHolidaysChar);
		conflictTester.setSkipHolidays(skipHolidays);
		this.generateNext = true;
		List templates = getClassroomTemplates(persistence, tagNumber, excludeTagNumber, weekNumber, spanWeeks, campus);
		if (templates != null) {
			scheduleTemplates(slotWeek, templates, spanWeeks);
		}
	}

	/**
	 * Places the templates one by one. Slots are looked up by keys of the form "week offset-day",
	 * where offset 1 is the first week of the span and days run 1 to 7.
	 */
	private void scheduleTemplates(SlotWeek slotWeek, List templates, int spanWeeks) {
		ClassroomTemplate template;
		int size = templates.size();
		// The templates are copied into an array so that the order set by getClassroomTemplates is
		// kept during placement.
		ClassroomTemplate[] tmps = new ClassroomTemplate[size];
		for (int i = 0; i < size; i++) {
			template = (ClassroomTemplate) templates.get(i);
			tmps[i] = template;
		}
		int weeks = spanWeeks;

		int week = slotWeek.getWeekNumber();

		// The slot count is queried again here instead of reusing maxSlots, so a value passed to
		// setMaxSlots does not change the size of the slot weeks.
		long totalSlots = (Long) persistence.get("select count(st) from SlotTime st where st.state.id = '" + state.getId() + "'");
		Session session = slotWeek.getSession();
		// Each week of the span gets its slot week and slots.
		for (int i = week; i < week + weeks; i++) {
			SlotUtil.updateSlotWeek(session, campus, i, (int) totalSlots);
		}
		Map slotsMap = new HashMap();
		// Each day's slots are ordered by posX, so list index n - 1 holds the slot at position n.
		// The later slot lookups depend on this.
		List slotsWeek1Day1 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 1 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day2 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 2 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day3 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 3 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day4 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 4 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day5 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 5 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day6 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 6 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		List slotsWeek1Day7 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 7 and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		slotsMap.put("1-1", slotsWeek1Day1);
		slotsMap.put("1-2", slotsWeek1Day2);
		slotsMap.put("1-3", slotsWeek1Day3);
		slotsMap.put("1-4", slotsWeek1Day4);
		slotsMap.put("1-5", slotsWeek1Day5);
		slotsMap.put("1-6", slotsWeek1Day6);
		slotsMap.put("1-7", slotsWeek1Day7);
		String sessionId = slotWeek.getSession().getId();
		// count is the week offset used in the keys. The first week of the span is offset 1, so
		// the loop starts at 2.
		int count = 1;
		for (int i = week + 1; i < week + weeks; i++) {
			// Week offsets 2 to N of the span map to week numbers week+1 to week+N-1.
			SlotWeek slotWeek2 = (SlotWeek) persistence.get("select sw from SlotWeek sw where sw.session.id = '" + sessionId + "' and sw.weekNumber = " + i);
			count++;
			List slotsWeek2Day1 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 1 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day2 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 2 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day3 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 3 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day4 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 4 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day5 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 5 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day6 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 6 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			List slotsWeek2Day7 = persistence.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 7 and s.slotWeek.id = '" + slotWeek2.getId() + "' order by s.posX");
			slotsMap.put(count + "-1", slotsWeek2Day1);
			slotsMap.put(count + "-2", slotsWeek2Day2);
			slotsMap.put(count + "-3", slotsWeek2Day3);
			slotsMap.put(count + "-4", slotsWeek2Day4);
			slotsMap.put(count + "-5", slotsWeek2Day5);
			slotsMap.put(count + "-6", slotsWeek2Day6);
			slotsMap.put(count + "-7", slotsWeek2Day7);
		}

		// The list is created anew for each run.
		failedTemplates = new ArrayList();
		for (ClassroomTemplate templateChecked : tmps) {
			int actualWeeks = 1;
			if (weeks > 1) {
				Random random = new Random();
				// Each template gets its own random week within the span. For a span of 3,
				// nextInt(3) + 1 gives offset 1, 2 or 3, which selects the "1-d", "2-d" or "3-d"
				// slots.
				actualWeeks = random.nextInt(weeks) + 1;
			}
			if (templateChecked.getSubject() == null || templateChecked.getSection() == null)
				continue;
			if (updateStudentClassroom) {
				ClassroomUtil.updateStudentClassroom(persistence, templateChecked.getSubject(), templateChecked.getSection());
			}
			boolean result;
			result = scheduleTemplate(slotsMap, templateChecked, generateNext, actualWeeks);
			if (!result) {
				failedTemplateCount++;
			}
		}
	}

	/**
	 * Returns true once one placement succeeds. There are up to three rounds. A template with no
	 * weekday flag tries the days in a random order, and a template with flags tries only its
	 * flagged days, Monday first.
	 */
	private boolean scheduleTemplate(Map slotsMap, ClassroomTemplate template, boolean generateNext, int actualWeeks) {
		boolean setDay = false;
		if (template.getMonday() || template.getTuesday() || template.getWednesday() || template.getThursday() || template.getFriday() || template.getSaturday() || template.getSunday()) {
			setDay = true;
		}
		boolean result = false;
		if (!setDay) {
			// no fixed day: try the days in random order (or in sequence when generating next)
			for (int i = 0; i < 3; i++) {
				// Builds a random permutation of the days 1 to 7 by drawing again whenever a day
				// is already in the array.
				int days[] = new int[7];
				for (int n = 0; n < days.length; n++) {
					while (true) {
						int temp = (int) (Math.random() * 7 + 1);
						boolean exist = false;
						for (int m = 0; m < n; m++) {
							if (days[m] == temp) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							days[n] = temp;
							break;
						}
					}
				}
				for (int x = 0; x < days.length; x++) {
					int day = days[x];
					if (generateNext) {
						day = x + 1;
					}
					// Templates whose classroom type priority is above 1 are tried only on days 2
					// to 7. The others are tried only on days 1 to 3. Any other day is passed over
					// and leaves result as it was.
					if (template.getSection().getClassroomType().getPriority() > 1) {
						if (day > 1) {
							result = scheduleTemplateAt(slotsMap, template, day, actualWeeks);
						}
					} else {
						if (day < 4) {
							result = scheduleTemplateAt(slotsMap, template, day, actualWeeks);
						}
					}
					// The first day that succeeds ends both loops. Otherwise the next round draws
					// a new permutation and new start positions.
					if (result)
						break;
				}
				if (result)
					break;
			}
		} else {
			for (int i = 0; i < 3; i++) {
				int firstPosX = template.getFirstPosX();
				int lastPosX = template.getLastPosX();
				int slotCount = template.getSection().getClassroomType().getSlotCount();
				// A zero position means no limit. The first position falls back to 1, and the last
				// falls back to the last start that still leaves room for the slot count.
				if (firstPosX == 0) {
					firstPosX = 1;
				}
				if (lastPosX == 0) {
					if (slotCount < 2)
						lastPosX = maxSlots;
					else
						lastPosX = maxSlots - slotCount;
				}
				// One start position is drawn per round and shared by every flagged day in that
				// round. A new round draws a new one.
				int slotPosX = randomStartPosition(maxSlots, slotCount, firstPosX, lastPosX);
				// The days are tried in a fixed order, Monday to Sunday, and each check runs only
				// while no earlier day has succeeded.
				if (template.getMonday()) {
					result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 1, actualWeeks);
				}
				if (!result) {
					if (template.getTuesday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 2, actualWeeks);
					}
				}
				if (!result) {
					if (template.getWednesday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 3, actualWeeks);
					}
				}
				if (!result) {
					if (template.getThursday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 4, actualWeeks);
					}
				}
				if (!result) {
					if (template.getFriday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 5, actualWeeks);
					}
				}
				if (!result) {
					if (template.getSaturday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 6, actualWeeks);
					}
				}
				if (!result) {
					if (template.getSunday()) {
						result = scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, 7, actualWeeks);
					}
				}
				if (result)
					break;
			}
		}
		return result;
	}

	/**
	 * Applies the same default positions as the fixed-day branch, draws a random start and tries
	 * the template on that one day.
	 */
	private boolean scheduleTemplateAt(Map slotsMap, ClassroomTemplate template, int day, int actualWeeks) {
		int firstPosX = template.getFirstPosX();
		int lastPosX = template.getLastPosX();
		int slotCount = template.getSection().getClassroomType().getSlotCount();
		if (firstPosX == 0) {
			firstPosX = 1;
		}
		if (lastPosX == 0) {
			if (slotCount < 2)
				lastPosX = maxSlots;
			else
				lastPosX = maxSlots - slotCount;
		}
		int slotPosX = randomStartPosition(maxSlots, slotCount, firstPosX, lastPosX);
		return scheduleTemplateSlots(template, slotsMap, slotCount, slotPosX, slotPosX, day, actualWeeks);
	}

	/**
	 * Picks a start position from firstPosX up to lastPosX - 1, because nextInt(range) never
	 * returns range. For example, firstPosX 1 and lastPosX 10 give a start between 1 and 9. range
	 * must be positive, so equal first and last positions make nextInt throw
	 * IllegalArgumentException.
	 */
	private static int randomStartPosition(int maxSlots, int classroomSlot, int firstPosX, int lastPosX) {
		Random random = new Random();
		int startSlot = firstPosX;
		int range = lastPosX - firstPosX;
		startSlot = random.nextInt(range) + firstPosX;
		// Moves a start that would run past maxSlots further back. For example, with 10 slots and
		// a 4-slot class, any start above 7 becomes 5.
		if (startSlot > (maxSlots - classroomSlot + 1)) {
			startSlot = maxSlots - classroomSlot - 1;
		}
		return startSlot;
	}

	/**
	 * Tries to place the template on one day of one week, starting at startSlot. First it refuses
	 * when a matching classroom already exists that day, then it needs a room, then every slot of
	 * the run must pass the conflict test. Only then are the template and its equivalents saved.
	 */
	private boolean scheduleTemplateSlots(ClassroomTemplate template, Map slotsMap, int classroomSlot, int startSlot, int slotPosX, int slotPosY, int actualWeeks) {
		boolean result = false;
		StudyMode studyMode = template.getStudyMode();
		List studentSubjectGroups = new ArrayList();
		if (template.getGroup() != null) {
			studentSubjectGroups = template.getGroup().getStudentSubjectGroups();
		}

		// The key combines the week offset and the day, such as "2-3" for the third day of the
		// second week in the span.
		List daySlots = (List) slotsMap.get(actualWeeks + "-" + Integer.toString(slotPosY));
		Slot firstSlot = (Slot) daySlots.get(startSlot - 1);
		// Looks for a classroom already on this day and week with the same subject, section, group
		// number and campus. Such a match blocks a second placement on the same day.
		List placedClassrooms = persistence.list("select c from educate.timetabling.entity.Classroom c where c.subject.id = '" + template.getSubject().getId() + "'  and c.classroomSection.id = '" + template.getSection().getId() + "'  and c.slot.posY = " + firstSlot.getPosY() + " and c.groupNumber = " + template.getGroupNumber() + " and c.campus.id = '" + template.getCampus().getId() + "'  and c.slot.campus.id = '" + template.getCampus().getId() + "'  and c.slot.slotWeek.id = '" + firstSlot.getSlotWeek().getId() + "' ");
		boolean alreadyPlaced = false;
		if (placedClassrooms.size() > 0) {
			alreadyPlaced = true;
			conflictMessage += "<br/> " + template.getSubject().getCode() + ", " + template.getSection().getName() + ", " + "Classroom already available";
		}
		// the classroom already exists on this day of the week
		if (alreadyPlaced) {
			return result;
		}

		RoomUtil roomUtil = new RoomUtil();
		// The room is chosen by looking at the first slot only. The conflict tests below then
		// check the same room in every slot of the run.
		Room room = roomUtil.findMatchingRoom(template, firstSlot);
		if (room == null) {
			conflictMessage += "<br/>" + template.getSubject().getCode() + ", " + template.getSection().getName() + ", " + roomUtil.getFailedMessage();
			return result;
		}

		Teacher teacher = template.getTeacher();
		List coTeachers = new ArrayList();
		// The co-teachers are copied into a new list, which testConflict receives.
		for (Iterator iterator = template.getCoTeachers().iterator(); iterator.hasNext();) {
			Teacher coTeacher = (Teacher) iterator.next();
			coTeachers.add(coTeacher);
		}

		// The first slot is tested with no previous slot, because it starts the run.
		result = conflictTester.testConflict(studyMode, null, firstSlot, null, template, room, teacher, coTeachers, studentSubjectGroups);

		if (!result) {
			conflictMessage = conflictTester.getConflictMessage();
		}
		// For a multi-slot class each following slot is tested, and the slot before it is passed
		// as prevSlot. For example, a 3-slot class starting at 4 tests slot 4, then 5 after 4,
		// then 6 after 5, and stops at the first failure.
		if (result && classroomSlot > 1) {
			int slotCount = 1;
			while (result && classroomSlot > slotCount) {
				Slot prevSlot = (Slot) daySlots.get(startSlot - 1);
				startSlot++;
				Slot slot = (Slot) daySlots.get(startSlot - 1);
				result = conflictTester.testConflict(studyMode, null, slot, prevSlot, template, room, teacher, coTeachers, studentSubjectGroups);
				if (!result) {
					conflictMessage = conflictTester.getConflictMessage();
				}
				slotCount++;
			}
		}
		if (result) {
			// Equivalent templates go into the same slots and the same room as the template that
			// was tested. They are not tested on their own.
			placeClassroom(template, classroomSlot, slotPosX, daySlots, room);
			if (template.getEquivalentClassrooms().size() > 0){
				for (Iterator iterator = template.getEquivalentClassrooms().iterator(); iterator.hasNext();) {
					ClassroomTemplate eqTemplate = (ClassroomTemplate)iterator.next();
					placeClassroom(eqTemplate, classroomSlot, slotPosX, daySlots, room);
				}				
			}
		}
		return result;
	}

	/**
	 * Saves one Classroom per slot of the run, from slotPosX onward, and links them all under a
	 * new combineId. For example, a 3-slot class at position 4 fills slots 4, 5 and 6 with
	 * combineSlotNo 1, 2 and 3.
	 */
	private void placeClassroom(ClassroomTemplate template, int classroomSlot, int slotPosX, List daySlots, Room room) {
		Slot firstSlot;
		Slot slot;
		firstSlot = (Slot) daySlots.get(slotPosX - 1);
		String combineId = UniqueID.getUID();
		// The first slot gets number 1 whenever the class has at least one slot. It is marked
		// combined only when more slots follow.
		int combineSlotNo = classroomSlot > 0 ? 1 : 0;
		saveClassroom(firstSlot, template, room, combineSlotNo, classroomSlot > 1, combineId);
		int slotCount = 1;
		while (classroomSlot > slotCount) {
			slotPosX++;
			slot = (Slot) daySlots.get(slotPosX - 1);
			combineSlotNo++;
			saveClassroom(slot, template, room, combineSlotNo, true, combineId);
			slotCount++;
		}
	}

	public List getConflictList() {
		return conflictList;
	}

	public void setConflictList(List conflictList) {
		this.conflictList = conflictList;
	}

	/**
	 * Persists a Classroom built from the template and its SlotClassroom link in one transaction.
	 * For the first slot of a run it then records the actual start and end time of the whole run
	 * in a second transaction.
	 */
	private void saveClassroom(Slot slot, ClassroomTemplate template, Room room, int combineSlotNo, boolean autoCombine, String combineId) {

		persistence.begin();

		Classroom classroom = new Classroom();
		classroom.setSubject(template.getSubject());
		classroom.setClassroomSection(template.getSection());
		classroom.setRoom(room);
		classroom.setTeacher(template.getTeacher());
		// A new list holds the co-teachers, so changing the classroom's list does not change the
		// template's.
		classroom.setCoTeachers(new ArrayList(template.getCoTeachers()));
		classroom.setCombineSlotNo(combineSlotNo);
		classroom.setCombined(autoCombine);
		classroom.setCombineId(combineId);
		classroom.setAutoGenerate(true);
		classroom.setClassroomTemplate(template);
		if (template.getGroup() != null) {
			for (Iterator iterator = template.getGroup().getStudentSubjectGroups().iterator(); iterator.hasNext();) {
				StudentSubjectGroup studentSubjectGroup = (StudentSubjectGroup) iterator.next();
				classroom.getStudentSubjectGroups().add(studentSubjectGroup);
			}
			// Each ClassTeacher is created anew with the same teacher and weightage, so the
			// classroom does not share these rows with the group.
			for (Iterator iterator = template.getGroup().getClassTeachers().iterator(); iterator.hasNext();) {
				ClassTeacher classTeacher = (ClassTeacher) iterator.next();
				ClassTeacher ct = new ClassTeacher();
				ct.setTeacher(classTeacher.getTeacher());
				ct.setWeightage(classTeacher.getWeightage());
				classroom.getClassTeachers().add(ct);
			}
		}
		classroom.setSize(template.getSize());
		classroom.setGroupNumber(template.getGroupNumber());
		classroom.setStudyMode(template.getStudyMode());
		classroom.setScheduleType(template.getScheduleType());
		classroom.setBgcolor(template.getBgcolor());
		classroom.setCampus(template.getCampus());
		classroom.setStudyMode(template.getStudyMode());
		// A divide count above 1 marks the classroom as grouped and stores that count. A count of
		// 1 or less leaves it ungrouped.
		if (template.getDivideGroup() > 1) {
			classroom.setGrouped(true);
			classroom.setGroupCount(template.getDivideGroup());
		} else {
			classroom.setGrouped(false);
		}

		slot.addClassSession(classroom);

		persistence.persist(classroom);

		// The new entry goes after the highest sequence already in this slot for the campus. An
		// empty slot has a null maximum, so the entry starts at 1.
		Integer maxSequence = (Integer) persistence.get("select MAX(sc.sequence) from SlotClassroom sc where sc.slot.id = '" + slot.getId() + "' and sc.campus.id = '" + campus.getId() + "'");
		int sequence = 1;
		if (maxSequence != null) {
			sequence = maxSequence.intValue() + 1;
		}

		SlotClassroom slotClassroom = new SlotClassroom();
		slotClassroom.setClassroom(classroom);
		slotClassroom.setSequence(sequence);
		slotClassroom.setCreateDate(new Date());
		slotClassroom.setCreateId(createId);
		slotClassroom.setCampus(campus);
		slot.addSlotClassroom(slotClassroom);
		persistence.persist(slotClassroom);

		persistence.commit();

		classroom = slotClassroom.getClassroom();
		SlotTime startTime = null, endTime = null;
		int posX = classroom.getSlot().getPosX();
		startTime = this.findSlotTime(posX);
		endTime = startTime;
		// The end time is set only on the first slot of a combined run, from the slot at posX +
		// slotCount - 1. For example, posX 4 with a 3-slot type takes the end time of slot 6. A
		// single-slot class starts and ends within its own slot.
		if (classroom.getCombined()) {
			if (classroom.getCombineSlotNo() == 1) {
				endTime = this.findSlotTime(posX + classroom.getClassroomSection().getClassroomType().getSlotCount() - 1);
			} else {
				endTime = startTime;
			}
		}
		if (classroom.getCombineSlotNo() == 1) {
			Time actualStartTime = startTime.getStartTime();
			Time actualEndTime = endTime.getEndTime();
			persistence.begin();
			classroom.setActualStartTime(actualStartTime);
			classroom.setActualEndTime(actualEndTime);
			persistence.commit();
		}
	}

	/**
	 * Returns the SlotTime whose posX equals the given position, or null if there is none. The
	 * slot times are fetched again on every call.
	 */
	private SlotTime findSlotTime(int posX) {
		List slotTimes = SlotTimeUtil.getSlotTimes(request, persistence);
		for (Iterator iter = slotTimes.iterator(); iter.hasNext();) {
			SlotTime slotTime = (SlotTime) iter.next();
			if (posX == slotTime.getPosX())
				return slotTime;
		}
		return null;
	}

	/**
	 * Get a number of distinct random integers between 1 and the given limit.
	 * For example, get 4 numbers between 1 and 100.
	 */
	public static int[] getRandomNumbers(int limit, int count) {
		// The count is capped at limit, because there cannot be more distinct values than that.
		// For example, limit 3 and count 5 give 3 numbers.
		if (count > limit) {
			count = limit;
		}
		int[] numbers = new int[count];
		Random generator = new Random();

		for (int i = 0; i < numbers.length; i++) {
			int number = 0;
			do {
				// Keeps drawing until the value is new. Every value is between 1 and limit, so the
				// zero still held at index i never matches.
				number = generator.nextInt(limit) + 1;
			} while (containsNumber(number, numbers, i));
			numbers[i] = number;
		}
		return numbers;
	}

	/**
	 * Checks the entries from index toIndex down to 0. toIndex itself is included.
	 */
	private static boolean containsNumber(int number, int[] source, int toIndex) {
		boolean contains = false;
		for (int i = toIndex; i >= 0; i--) {
			if (number == source[i]) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	private static String quoteLiteral(String value) {
		// Doubles every single quote, so "it's" becomes "it''s" inside a quoted query value.
		return value == null ? null : value.replace("'", "''");
	}

	private static String numberLiteral(String value) {
		// Trims the text, parses it as a long and prints it again, so " 07 " becomes "7". Text
		// that is not a number throws NumberFormatException.
		return value == null ? null : Long.toString(Long.parseLong(value.trim()));
	}

	public List listTeachersBySubject(String subjectId) {
		// Lists each teacher linked to the subject through TeacherSubject once, ordered by name.
		String query = "select distinct t from TeacherSubject ts JOIN ts.teacher t where ts.subject.id = '" + quoteLiteral(subjectId) + "' order by t.name";
		return persistence.list(query);
	}

	/**
	 * @return the skipHolidays
	 */
	public boolean isSkipHolidays() {
		return skipHolidays;
	}

	/**
	 * @param skipHolidays
	 *            the skipHolidays to set
	 */
	public void setSkipHolidays(boolean skipHolidays) {
		this.skipHolidays = skipHolidays;
	}

}
