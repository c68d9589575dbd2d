/*
 * Holds a fixed slot count of 50 for the timetabling module.
 */
package educate.timetabling.module;

public class Constants {
	public static final int numberOfSlots = 50;
}
