/*
 * Timetable constraint whose check reads the slot date when holidays are skipped, walks the slot's
 * classrooms and the teachers, and always reports no conflict with an empty message.
 */
package educate.timetabling.constraint;

import educate.timetabling.module.TimetableConstraint;

public class ConstraintTest1 extends TimetableConstraint
{
	public ConstraintTest1()
	{
	}

	public boolean hasConflict()
	{
		if(skipHolidays)
		{
			slot.getSlotDate();
		}
		for(Object classroom : getSlot().getClassrooms())
		{
		}
		

		for(Object teacher : getTeachers())
		{
		}
		 
		return false;
	}

	public String getConflictMessage()
	{
		return "";
	}
}
