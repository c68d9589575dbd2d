package educate.util;

import java.util.Comparator;

/**
 * Base of the comparators that sort the timetable's lists.
 */
public abstract class MyComparator implements Comparator {
}
