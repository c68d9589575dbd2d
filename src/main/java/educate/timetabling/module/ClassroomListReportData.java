/*
 * A static map shared across the JVM lets one request store a classroom list under a uid that a
 * later print request reads back. put replaces any earlier list for the same uid, and get returns
 * null for an unknown uid.
 */
package educate.timetabling.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassroomListReportData {
	private static Map<String, List<XClassroom>> data = new HashMap<String, List<XClassroom>>();
	
	public static void put(String uid, List<XClassroom> classrooms) {
		data.put(uid, classrooms);
	}
	
	public static List<XClassroom> get(String uid) {
		return data.get(uid);
	}

}
