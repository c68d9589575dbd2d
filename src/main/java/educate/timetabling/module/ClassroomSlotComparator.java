/*
 * Orders classrooms by slot date, then by slot position posX on the same day.
 */
package educate.timetabling.module;

import educate.timetabling.entity.Classroom;
import educate.util.MyComparator;

import java.text.SimpleDateFormat;

final class ClassroomSlotComparator extends MyComparator
{
	public final int compare(Object a, Object b)
	{
		Classroom s1 = (Classroom) a;
		Classroom s2 = (Classroom) b;
        
        // Formatting both dates to day precision drops the time of day, so two slots on one
        // calendar day fall through to the posX comparison even when their times differ.
        String date1 = new SimpleDateFormat("dd-MM-yyyy").format(s1.getSlot().getSlotDate());
        String date2 = new SimpleDateFormat("dd-MM-yyyy").format(s2.getSlot().getSlotDate());
        
        if(!date1.equals(date2)){
            return s1.getSlot().getSlotDate().compareTo(s2.getSlot().getSlotDate());
        }else if(s1.getSlot().getPosX() < s2.getSlot().getPosX()){
            return -1;
        }else {
            return s1.getSlot().getPosX() > s2.getSlot().getPosX() ? 1 : 0;
        }
	}
}
