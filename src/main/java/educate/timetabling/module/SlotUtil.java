/*
 * Builds and looks up the grid of Slot entities behind a timetable week. A SlotWeek per session
 * and week number holds 7 rows (posY) by numOfSlots columns (posX). Each slot is tied to a campus
 * and, once the TimetableSession has a start date, to a calendar date. updateSlotWeek creates the
 * week if missing, then populateSlots adds missing slots and corrects dates in one transaction.
 * The getSlot overloads find a slot by campus and position. The start and end times come from the
 * SlotTime with the same posX in the campus's state.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.TimetableSession;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SlotUtil {
	
	/**
	 * Get slot week based on given week number and session
	 * 
	 * @param persistence
	 * @param session
	 * @param weekNumber
	 * @return the slot week, NULL if not found
	 */
	public static SlotWeek getSlotWeek(DbPersistence persistence, Session session, int weekNumber) {
		// Same lookup as updateSlotWeek, but nothing is created when the week is absent.
		return (SlotWeek) persistence.get("select sw from SlotWeek sw where sw.weekNumber = "
				+ weekNumber + " and sw.session.id = '" + session.getId() + "'");
	}
	
	public static SlotWeek getSlotWeek(Session session, Campus campus, int weekNumber) {
		// The column count comes from Constants.numberOfSlots; a value of 0 is turned into 25 by
		// populateSlots.
		return updateSlotWeek(session, campus, weekNumber, Constants.numberOfSlots);
	}
	
	public static SlotWeek updateSlotWeek(Session session, Campus campus, int weekNumber, int numOfSlots) {
		DbPersistence persistence = new DbPersistence();
		// The lookup key is session and week only, so all campuses share one SlotWeek. Their slots
		// are told apart by getSlot's campus check.
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where sw.weekNumber = "
				+ weekNumber + " and sw.session.id = '" + session.getId() + "'");
		
		Date startDate = null;
		
		// Committed before populating so the new week has a stored id for the slot query in
		// populateSlots.
		if (slotWeek == null) {
			persistence.begin();
			slotWeek = new SlotWeek();
			slotWeek.setWeekNumber(weekNumber);
			slotWeek.setSession(session);
			persistence.persist(slotWeek);
			persistence.commit();
			
		}
		
		TimetableSession ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
		// Without a start date, slots are created undated. A later call after the date is set
		// fills them in through the update branch of populateSlots.
		if (ts != null && ts.getStartDate() != null) {
			startDate = ts.getStartDate();
			populateSlots(slotWeek, numOfSlots, startDate, campus);
		} else {
			// now just create object in current SlotWeek
			populateSlots(slotWeek, numOfSlots, null, campus);
		}
		
		return slotWeek;
	}
	
	private static void populateSlots(SlotWeek slotWeek, int numOfSlots, Date startDate, Campus campus) {
		Slot slot = null;
		
		// default number of slots
		if (numOfSlots == 0)
			numOfSlots = 25;
		
		DbPersistence persistence = new DbPersistence();
		if (slotWeek != null) {
			// Loads the week's existing slots for all campuses once; getSlot filters them in
			// memory for each position.
			List slots = persistence.list("select s from Slot s where s.slotWeek.id = '" + slotWeek.getId() + "'");
			
			// One transaction covers the whole grid, so every create and date change is committed
			// together.
			persistence.begin();
			
			// Row = 7
			for (int i=1; i<(7+1); i++) {
				
				// real date
				Calendar calendarStartDate = Calendar.getInstance();
				if (startDate != null) {
					calendarStartDate.setTime(startDate);
					// Offset is 7*(week-1)+row for every week; the week-1 branch gives the same
					// value. Week 3, row 2 gives 16, and after the -1 the date is 15 days past the
					// start date.
					int multipleWeek =  slotWeek.getWeekNumber() == 1 ? i : (7 * (slotWeek.getWeekNumber() - 1)) + i;
					calendarStartDate.add(Calendar.DAY_OF_MONTH, multipleWeek-1);
				}
				
				// Column = numOfSlots
				for (int j=1; j<(numOfSlots+1); j++) {
					// check whether this slot already exist?
					slot = getSlot(campus, slots, i, j);
					
					// NOT EXIST - create new
					if (slot == null) {
						System.out.println("Setup Timetabling: createSlotWeek for session " + slotWeek.getSession().getName() + ", week " + slotWeek.getWeekNumber() + ": " + i + ", " + j);
						slot = new Slot();
						slot.setPosY(i);
						slot.setPosX(j);
						
						if (startDate != null) {
							slot.setSlotDate(calendarStartDate.getTime());
						} else {
							slot.setSlotDate(null);
						}
						
						// Campus
						slot.setCampus(campus);
						
						// populate it into slotweek
						slotWeek.addSlot(slot);
						// The slot is linked to the week through addSlot and stored in the open
						// transaction.
						persistence.persist(slot);
						
						// EXIST ONLY TO JUST UPDATE the DATE
					} else {
						// assign to new campus
						slot.setCampus(campus);
						// Undated slots take the computed date. Dated ones are compared by day
						// only, so a stored time of 09:00 and a computed 14:00 on the same day
						// cause no rewrite.
						if (startDate != null && slot.getSlotDate() == null) {
							System.out.println("Updating slot date at " + i + ", " + j);
							slot.setSlotDate(calendarStartDate.getTime());
						} else if (startDate != null) {
							SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
							
							String newDate = format1.format(calendarStartDate.getTime());
							String oldDate = format1.format(slot.getSlotDate());
							if (!newDate.equals(oldDate)) {
								System.out.println("Updating slot date at " + i + ", " + j);
								slot.setSlotDate(calendarStartDate.getTime());
							}
						}
					}
					
				}
			}
			
			persistence.commit();
		} else {
			System.out.println("SlotWeek is NULL");
		}
	}
	
	/** 
	 * Get slot based on given field position
	 * 
	 * @param campus
	 * @param slots
	 * @param y
	 * @param x
	 * @return Valid Slot, NULL if not found
	 */
	public static Slot getSlot(Campus campus, List slots, int y, int x) {
		// Linear scan where the first match wins. Slots with no campus are skipped, and the campus
		// argument must be non-null.
		Iterator iter = slots.iterator();
		while (iter.hasNext()) {
			Slot requiredObj = (Slot) iter.next();
			if (requiredObj.getCampus() != null && requiredObj.getPosY() == y && requiredObj.getPosX() == x && 
					requiredObj.getCampus().getId().equals(campus.getId())) {
				return requiredObj;
			}
		}
		return null;
	}
	
	/**
	 * Same rule for a Set. With duplicates, which one is found depends on the set's iteration
	 * order.
	 */
	public static Slot getSlot(Campus campus, Set slots, int y, int x) {
		Iterator iter = slots.iterator();
		while (iter.hasNext()) {
			Slot requiredObj = (Slot) iter.next();
			if (requiredObj.getCampus() != null && requiredObj.getPosY() == y && requiredObj.getPosX() == x && 
					requiredObj.getCampus().getId().equals(campus.getId())) {
				return requiredObj;
			}
		}
		return null;
	}
	
	static public Slot getSlot(Session session, Campus campus, int weeks, int y, int x) {
		DbPersistence persistence = new DbPersistence();
		// The SlotWeek must already exist; this method, unlike updateSlotWeek, never creates one.
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where "
				+ "sw.session.id = '" + session.getId() + "' and "
				+ "sw.weekNumber = " + weeks);
		
		return getSlot(campus, slotWeek.getSlots(), y, x);
	}
	
	public static Slot getSlotBySessionCode(String sessionCode, Campus campus, int weeks, int y, int x) {
		DbPersistence persistence = new DbPersistence();
		// Matches the session by code, restricted to sessions with pathNo 10000.
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where "
				+ "sw.session.code = '" + sessionCode + "' and "
				+ "sw.weekNumber = " + weeks + " and sw.session.pathNo = 10000");
		return getSlot(campus, slotWeek.getSlots(), y, x);
	}
	
	public static Slot getSlotBySessionName(String sessionName, Campus campus, int weeks, int y, int x) {
		DbPersistence persistence = new DbPersistence();
		// Same as getSlotBySessionCode, but matches the session by name.
		SlotWeek slotWeek = (SlotWeek) persistence.get("select sw from SlotWeek sw where "
				+ "sw.session.name = '" + sessionName + "' and "
				+ "sw.weekNumber = " + weeks + " and sw.session.pathNo = 10000");
		return getSlot(campus, slotWeek.getSlots(), y, x);
	}
	
	public static Time getSlotStartTime(Slot slot) {
		DbPersistence persistence = new DbPersistence();
		Hashtable params = new Hashtable();
		params.put("stateId", slot.getCampus().getState().getId());
		// Takes the first SlotTime of the slot's column in its campus's state. If none exists,
		// get(0) throws IndexOutOfBoundsException.
		SlotTime st = (SlotTime) persistence.list("select st from SlotTime st where st.posX = " + slot.getPosX() + " and st.state.id = :stateId", params).get(0);
		return st.getStartTime();
	}
	
	public static Time getSlotEndTime(Slot slot) {
		DbPersistence persistence = new DbPersistence();
		Hashtable params = new Hashtable();
		params.put("stateId", slot.getCampus().getState().getId());
		SlotTime st = (SlotTime) persistence.list("select st from SlotTime st where st.posX = " + slot.getPosX() + " and st.state.id = :stateId", params).get(0);
		return st.getEndTime();
	}
	
	public static boolean slotTimeIsBlocked(Slot slot, String startTimeHour, String endTimeHour) {
		// The start time becomes an HHmm number, so 08:30 gives 830. Bounds "0800" and "1200" give
		// an inclusive 800..1200 range, so 830 is blocked and 1230 is not. A non-numeric bound is
		// caught and yields false.
		String slotStartHour = new SimpleDateFormat("HHmm").format(SlotUtil.getSlotStartTime(slot));
		try {
			int hour = Integer.parseInt(slotStartHour);
			int startTimeHr = Integer.parseInt(startTimeHour);
			int endTimeHr = Integer.parseInt(endTimeHour);
			if (hour >= startTimeHr && hour <= endTimeHr) {
				return true;
			}
		} catch(Exception e) {
			System.out.println("ERROR in SlotUtil.slotTimeIsBlocked");
			e.printStackTrace();
		}
		return false;
	}
	
	public static void main(String[] args) {
		DbPersistence persistence = new DbPersistence();
		Map times = new HashMap();
		List slotTimes = persistence.list("select st from SlotTime st order by st.posX");
		for (Iterator i = slotTimes.iterator(); i.hasNext();) {
			SlotTime st = (SlotTime) i.next();
			// Slot times are keyed by column, so a later row with the same posX replaces an
			// earlier one.
			times.put(st.getPosX(), st);
		}
		SlotTime st = (SlotTime) times.get(2);
		System.out.println(st.getLengthInMinutes());
	}
}
