/*
 * Answers whether a teacher attended a classroom by finding the first TeacherAttendance with
 * matching classroom and teacher ids. Rows missing either link are skipped, and no match returns
 * false.
 */
package educate.timetabling.module;

import educate.timetabling.entity.TeacherAttendance;

import java.util.Iterator;
import java.util.List;

public class TeacherAttendanceData {
	private List attendances;
	
	public TeacherAttendanceData(List attendances){
		this.attendances = attendances;
	}
	
	public boolean getAttendance(String classroomId, String teacherId){
		boolean attended = false;
		
		for (Object o : attendances){
			TeacherAttendance attendance = (TeacherAttendance)o;
			
			if (attendance.getClassroom()==null || attendance.getTeacher()==null){
				continue;
			}
			
			if (attendance.getClassroom().getId().equals(classroomId) && attendance.getTeacher().getId().equals(teacherId)){
				attended = attendance.getAttended();
				break;
			}
		}
		
		return attended;
	}
}
