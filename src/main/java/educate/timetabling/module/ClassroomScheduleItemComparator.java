/*
 * Orders classroom schedule items by start time, earliest first, testing before in both directions
 * so equal start times compare as 0.
 */
package educate.timetabling.module;

import educate.util.MyComparator;

final class ClassroomScheduleItemComparator extends MyComparator
{
	public final int compare(Object a, Object b)
	{
		ClassroomScheduleItem s1 = (ClassroomScheduleItem) a;
		ClassroomScheduleItem s2 = (ClassroomScheduleItem) b;
        
        if (s1.getStartTime().before(s2.getStartTime()))
	    {
          return -1;
	    }else if (s2.getStartTime().before(s1.getStartTime()))
	    {
	      return 1;
	    }else
	    {
          return 0;
	    }
	}
}
