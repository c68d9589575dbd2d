/*
 * Prints timestamped messages to standard output: log prints only while the static enabled flag is
 * true, and flog always prints.
 */
package educate.timetabling.module;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	public static boolean enabled = true;
	/**
	 * Shared formatter with a 12-hour clock and an AM/PM marker.
	 */
	private static DateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
	
	public static void log(String logText){
		if (enabled)
			System.out.println(df.format(new Date()) + ": " + logText);
	}
	
	public static void flog(String logText){
		System.out.println(df.format(new Date()) + ": " + logText);
	}

}
