/*
 * Timetable constraint that iterates the teachers without testing them, always reports no
 * conflict, and returns a fixed message.
 */
package educate.timetabling.constraint;

import educate.timetabling.module.TimetableConstraint;

public class PrivillegeConstraint extends TimetableConstraint
{
	public PrivillegeConstraint()
	{
	}

	public boolean hasConflict()
	{
		for(Object teacher : getTeachers())
		{
		}
		 
		return false;
	}
	
	public String getConflictMessage()
	{
		return "This is a conflict message";
	}

}
