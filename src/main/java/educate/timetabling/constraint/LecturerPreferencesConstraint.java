/*
 * Rejects placing a classroom section in a slot when one of its teachers would pass a daily
 * teaching-minute limit or the slot falls in a blocked time window. The constructor loads every
 * SlotTime into a map keyed by state id and column, which exceedsTeachingHours uses to price slots
 * in minutes. hasConflict first checks each teacher's personal limit and weekday window, then each
 * of their teacher groups' limit and window, stopping at the first failure. The message field is
 * shared state: each limit check and each window failure writes it, and getConflictMessage returns
 * whatever the last check wrote.
 */
package educate.timetabling.constraint;

import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.TeacherGroup;
import educate.timetabling.module.SlotUtil;
import educate.timetabling.module.TimetableConstraint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LecturerPreferencesConstraint extends TimetableConstraint
{
	private String preferenceLabel = "";
	/**
	 * Written by the checks in hasConflict; holds the text from the last check run, even one that
	 * passed.
	 */
	private String conflictMessage = "";
	/**
	 * Key is the state id (empty when the SlotTime has none), a dash, then posX; e.g. state S1 and
	 * column 3 give "S1-3".
	 */
	private Map slotTimesByPosX = new HashMap();
	
	public LecturerPreferencesConstraint()
	{
		// Ordered by posX; when two SlotTimes share a key, the later one replaces the earlier in
		// the map.
		List slotTimes = db.list("select st from SlotTime st order by st.posX");
		
		// create slotTimes map by state and PosX
		for(Iterator i = slotTimes.iterator(); i.hasNext();)
		{
			SlotTime slotTime = (SlotTime)i.next();
			slotTimesByPosX.put((slotTime.getState() == null ? "" : slotTime.getState().getId()) + "-" + slotTime.getPosX(), slotTime);
		}
	}

	/**
	 * Returns true at the first failing check, so later teachers and groups are not examined;
	 * returns false only when every personal and group check passes or there are no teachers.
	 */
	public boolean hasConflict()
	{
		boolean conflict = false;
	
		Slot slot = getSlot();
		// posY is the weekday column: the branches below read 1 as Monday through 7 as Sunday.
		int posY = slot.getPosY();

		for(Teacher teacher : (List<Teacher>)getTeachers())
		{
			// personal preferences
			Teacher lecturer = teacher;

			// check if by exceeding teaching hours limit (session)
			int limitHours = lecturer.getLimitTeachingHours();

			// Limit checks run before the time window, so an over-limit teacher reports the hours
			// message.
			if(exceedsTeachingHours(lecturer, slot, limitHours))
			{
				conflict = true;
				return true;
			}

			// check if lecturer conflicts with own schedule
			String sttStart = "0000";
			String sttEnd = "0000";
			
			if(posY == 1 && lecturer.hasMonday()) 
			{
				sttStart = lecturer.getMondayStartTime();
				sttEnd = lecturer.getMondayEndTime();
			}
			if(posY == 2 && lecturer.hasTuesday()) 
			{
				sttStart = lecturer.getTuesdayStartTime();
				sttEnd = lecturer.getTuesdayEndTime();
			}	
			if(posY == 3 && lecturer.hasWednesday()) 
			{
				sttStart = lecturer.getWednesdayStartTime();
				sttEnd = lecturer.getWednesdayEndTime();
			}
			if(posY == 4 && lecturer.hasThursday()) 
			{
				sttStart = lecturer.getThursdayStartTime();
				sttEnd = lecturer.getThursdayEndTime();
			}
			if(posY == 5 && lecturer.hasFriday()) 
			{
				sttStart = lecturer.getFridayStartTime();
				sttEnd = lecturer.getFridayEndTime();
			}
			if(posY == 6 && lecturer.hasSaturday()) 
			{
				sttStart = lecturer.getSaturdayStartTime();
				sttEnd = lecturer.getSaturdayEndTime();
			}																		
			if(posY == 7 && lecturer.hasSunday()) 
			{
				sttStart = lecturer.getSundayStartTime();
				sttEnd = lecturer.getSundayEndTime();
			}																		

			// SlotUtil.slotTimeIsBlocked judges the slot against the chosen start and end strings;
			// e.g. posY 3 with hasWednesday true passes the Wednesday times.
			conflict = SlotUtil.slotTimeIsBlocked(slot, sttStart, sttEnd);
			
			if(conflict)
			{
				conflictMessage = "Lecturer Personal Preference Constraint: " + preferenceLabel + ", blocked at slot " + getSlot().getPosX();
				return true;
			}
		}

		// A second pass over the same teachers applies each of their groups' limits and windows,
		// measured against the lecturer's own load.
		teachers:
		for(Teacher teacher : (List<Teacher>)getTeachers())
		{
			// group preferences
			Teacher lecturer = teacher;
			
			for(Iterator i = lecturer.getTeacherGroups().iterator(); i.hasNext();)
			{
				TeacherGroup teacherGroup = (TeacherGroup)i.next();

				// check if by exceeding teaching hours limit (session)
				int limitHours = teacherGroup.getLimitTeachingHours();

				// Uses the group's limit but still counts minutes for this lecturer only.
				if(exceedsTeachingHours(lecturer, slot, limitHours))
				{
					conflict = true;
					return true;
				}
				
				String sttStart = "0000";
				String sttEnd = "0000";
				
				if(posY == 1 && teacherGroup.hasMonday()) 
				{
					sttStart = teacherGroup.getMondayStartTime();
					sttEnd = teacherGroup.getMondayEndTime();
				}
				if(posY == 2 && teacherGroup.hasTuesday()) 
				{
					sttStart = teacherGroup.getTuesdayStartTime();
					sttEnd = teacherGroup.getTuesdayEndTime();
				}	
				if(posY == 3 && teacherGroup.hasWednesday()) 
				{
					sttStart = teacherGroup.getWednesdayStartTime();
					sttEnd = teacherGroup.getWednesdayEndTime();
				}
				if(posY == 4 && teacherGroup.hasThursday()) 
				{
					sttStart = teacherGroup.getThursdayStartTime();
					sttEnd = teacherGroup.getThursdayEndTime();
				}
				if(posY == 5 && teacherGroup.hasFriday()) 
				{
					sttStart = teacherGroup.getFridayStartTime();
					sttEnd = teacherGroup.getFridayEndTime();
				}
				if(posY == 6 && teacherGroup.hasSaturday()) 
				{
					sttStart = teacherGroup.getSaturdayStartTime();
					sttEnd = teacherGroup.getSaturdayEndTime();
				}																		
				if(posY == 7 && teacherGroup.hasSunday()) 
				{
					sttStart = teacherGroup.getSundayStartTime();
					sttEnd = teacherGroup.getSundayEndTime();
				}																		

				conflict = SlotUtil.slotTimeIsBlocked(slot, sttStart, sttEnd);
				
				if(conflict)
				{		
					conflictMessage = "Lecturer Group Preferences Constraint: " + preferenceLabel + ", blocked at slot " + getSlot().getPosX();
					return true;
				}
			}
		}
		
		// Reached only when every check returned false, so this is false.
		return conflict;
	}
	
	public String getConflictMessage()
	{
		return conflictMessage;
	}

	/**
	 * Compares the teacher's minutes already booked on this slot's weekday in this slot's week,
	 * plus the minutes the new section would take, with limitHours times 60.
	 */
	private boolean exceedsTeachingHours(Teacher teacher, Slot slot, int limitHours)
	{
		// GET TOTAL MINUTES OCCUPIED FOR THIS DAY
		int occupiedMinutes = 0;
		
		// 1. get all slots for same day (posY,slotWeek)
		int posY = slot.getPosY();
		String sessionId = slot.getSlotWeek().getSession().getId();
		int weekNo = slot.getSlotWeek().getWeekNumber();
		
		// Re-reads the week by session id and week number, then loads every slot on the same
		// weekday of that week in column order.
		SlotWeek slotWeek = (SlotWeek)db.get("select sw from SlotWeek sw where sw.session.id = '" + sessionId + "' and sw.weekNumber = " + weekNo);
		List slotsSameDay = db.list("select s from Slot s where s.posY = " + posY + " and s.slotWeek.id = '" + slotWeek.getId() + "' order by s.posX");
		
		for(Iterator i = slotsSameDay.iterator(); i.hasNext();)
		{
			Slot currentSlot = (Slot)i.next();
			
			List classrooms = currentSlot.getClassrooms();
			for(Iterator j = classrooms.iterator(); j.hasNext();)
			{
				Classroom classroom = (Classroom)j.next();
				for(Iterator k = classroom.getClassTeachers().iterator(); k.hasNext();)
				{
					ClassTeacher ct = (ClassTeacher)k.next();
					// Each ClassTeacher row naming this teacher adds the slot's length, so a
					// teacher listed twice in one classroom is counted twice.
					if(ct.getTeacher().getId().equals(teacher.getId()))
					{
						// Slot length comes from the map, keyed by the slot's campus state id and
						// column; if no entry has that key, getLengthInMinutes is called on null
						// and throws NullPointerException.
						int duration = ((SlotTime)slotTimesByPosX.get(currentSlot.getCampus().getState().getId() + "-" + currentSlot.getPosX())).getLengthInMinutes();
						occupiedMinutes = occupiedMinutes + duration;
					}
				}
			}
		}
		
		// GET ADDITIONAL MINUTES REQUIRED
		int slotCount = getClassroomSection().getClassroomType().getSlotCount();
		int slotMinutes = ((SlotTime)slotTimesByPosX.get(slot.getCampus().getState().getId() + "-" + slot.getPosX())).getLengthInMinutes();
		int newMinutes = slotMinutes * slotCount;
		
		// total minutes required if classroom to be assigned at this slot
		int totalMinutes = occupiedMinutes + newMinutes;
		
		// minutes limit
		int maxMinutes = limitHours * 60;
		
		// Written before the comparison, so a passing check also replaces conflictMessage.
		conflictMessage = "Lecturer Preferences Constraint: Exceed teaching time duration: " + teacher.getName() + ", " + totalMinutes + " minutes / " + maxMinutes + " minutes";
		
		// Example: 120 booked minutes, a 60-minute slot and slotCount 2 give 240; a limit of 3
		// hours is 180, so this is a conflict. Equal totals pass.
		if(totalMinutes > maxMinutes)
		{
			return true;
		}

		return false;
	}

}
