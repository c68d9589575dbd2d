/*
 * Timetable constraint whose check formats the slot date as day-month-year, then always reports no
 * conflict; its conflict message is empty.
 */
package educate.timetabling.constraint;

import educate.timetabling.module.TimetableConstraint;

import java.text.SimpleDateFormat;

public class ConstraintTest2 extends TimetableConstraint
{
	public ConstraintTest2()
	{
	}

	public boolean hasConflict()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String format = sdf.format(slot.getSlotDate());
		return false;
	}

	public String getConflictMessage()
	{
		return "";
	}
}
