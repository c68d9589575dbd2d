/*
 * Formats a minute count as text, always giving both parts, e.g. 1190 gives 1190/60 = 19 and
 * 1190%60 = 50, so "19 hours 50 minutes"; 30 gives "0 hours 30 minutes".
 */
package educate.timetabling.module;

public class TimeUtil {

	public TimeUtil() {
		
	}
	
	public static String getDuration(int minutes) {
		int hour = minutes/60;
		int minute = minutes%60;
		
		return hour+" hours "+minute+" minutes";
	}
	
	public static void main(String[] args) {
		System.out.println(TimeUtil.getDuration(1190));
	}

}
