/*
 * Wraps a list of StudentAttendance records and answers classroom-and-student queries by scanning
 * the whole list. The first record whose classroom id and student id both match is used.
 */
package educate.timetabling.module;

import educate.timetabling.entity.StudentAttendance;

import java.util.Iterator;
import java.util.List;

public class StudentAttendanceData {
	private List attendances;
	
	public StudentAttendanceData(List attendances) {
		this.attendances = attendances;
	}
	
	public int getAttendance(String classroomId, String studentId) {
		for (Iterator i=this.attendances.iterator(); i.hasNext();) {
			StudentAttendance attendance = (StudentAttendance) i.next();
			if (attendance.getClassroom().getId().equals(classroomId) && 
					attendance.getStudent().getId().equals(studentId)) {
				return attendance.getAttendance();
			}
		}
		
		// No match gives 0, so a missing record looks the same as zero attendance.
		return 0;
	}
	
	public String getAbsentRemark(String classroomId, String studentId) {
		for (Iterator i=this.attendances.iterator(); i.hasNext();) {
			StudentAttendance attendance = (StudentAttendance) i.next();
			if (attendance.getClassroom().getId().equals(classroomId) && 
					attendance.getStudent().getId().equals(studentId)) {
				return attendance.getAbsentRemark();
			}
		}
		
		// No match gives an empty remark rather than null.
		return "";
	}
}
