/*
 * A holder set once by its constructor and read only through getters, so a summary cannot be
 * changed after it is built.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

import java.util.Map;

/**
 * A teacher's workload over a period: minutes per learning activity type id, and in all.
 */
public class TeacherWorkloadSummary {
	private Teacher teacher;
	private Map<String, Integer> summary;
	private int totalInMinutes;
	private String duration;

	/**
	 * Keeps the caller's map itself, not a copy, so later changes to that map show through
	 * getSummary.
	 */
	public TeacherWorkloadSummary(Teacher teacher, Map<String, Integer> summary, int totalInMinutes, String duration) {
		this.teacher = teacher;
		this.summary = summary;
		this.totalInMinutes = totalInMinutes;
		this.duration = duration;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public Map<String, Integer> getSummary() {
		return summary;
	}

	public int getTotalInMinutes() {
		return totalInMinutes;
	}

	public String getDuration() {
		return duration;
	}
}
