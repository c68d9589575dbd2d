package educate.timetabling.module;

import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Classroom;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the teacher attendance and workload reports: one class a teacher taught.
 */
@Getter
@Setter
public class TeacherAttendanceDisplay {
	private int seq;
	private Date date;
	private String startTime;
	private String endTime;
	private Subject subject;
	private Classroom classroom;
	private String duration;
	private int durationInMinutes;
	private double weightage;
	private double weightedDurationInMinutes;
}
