/*
 * Maps timetable conflict codes to readable messages through a fixed table of code and message
 * pairs, searched in order.
 */
package educate.timetabling.module;

public class TimetableConflictCode {

	// conflict codes and their messages
	private static final String[][] MESSAGES = {
		{"001", "Class already available on that day"},
		{"002", "Group already available in the slot"},
		{"003", "Class type priority constraint"},
		{"004", "A class already available in the slot"},
		{"006", "Room already available in the slot"},
		{"005", "Room not available"},
		{"007", "Teacher already available in the slot"},
		{"008", "adjacentRoomsTeacherConflict"},
		
		{"101", "a gap between two slots"},
		{"102", "a slot is blocked"},
		{"103", "cluster conflict"},
		{"104", " program subjects conflict"},
		{"105", "students classrooms conflict"},
	};
	
	/**
	 * The table is scanned from the start and the first entry with an equal code wins. An unknown
	 * code returns an empty string, and a null code throws NullPointerException.
	 */
	public static String getMessage(String code) {
		
		for (String[] s : MESSAGES) {
			if (code.equals(s[0])) {
				return s[1];
			}
		}
		
		return "";
		
	}
	
	public static void main(String[] args) {
		
		System.out.println(getMessage("007"));
		
	}
	
}
