/*
 * Orders examination docket items by start time, earliest first; items with equal start times
 * compare as 0, since neither is before the other.
 */
package educate.timetabling.module;

import educate.util.MyComparator;

final class ExaminationDocketItemComparator extends MyComparator
{
	public final int compare(Object a, Object b)
	{
		ExaminationDocketItem s1 = (ExaminationDocketItem) a;
		ExaminationDocketItem s2 = (ExaminationDocketItem) b;
        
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
