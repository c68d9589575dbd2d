package educate.sis.struct.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.TeacherGroup;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Teacher {
	@Id
	private String id;
	private String code;
	private String name;
	private String userId;
	@ManyToOne
	private AIMCampus campus;
	@ManyToOne
	private AIMDepartment faculty;
	private int limitTeachingHours;
	private int limitTeachingHoursWeek;
	private String mondayStartTime;
	private String mondayEndTime;
	private String tuesdayStartTime;
	private String tuesdayEndTime;
	private String wednesdayStartTime;
	private String wednesdayEndTime;
	private String thursdayStartTime;
	private String thursdayEndTime;
	private String fridayStartTime;
	private String fridayEndTime;
	private String saturdayStartTime;
	private String saturdayEndTime;
	private String sundayStartTime;
	private String sundayEndTime;
	@ManyToMany
	private Collection<TeacherGroup> teacherGroups = new ArrayList<TeacherGroup>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	public boolean hasMonday() {
		return has(mondayStartTime, mondayEndTime);
	}

	public boolean hasTuesday() {
		return has(tuesdayStartTime, tuesdayEndTime);
	}

	public boolean hasWednesday() {
		return has(wednesdayStartTime, wednesdayEndTime);
	}

	public boolean hasThursday() {
		return has(thursdayStartTime, thursdayEndTime);
	}

	public boolean hasFriday() {
		return has(fridayStartTime, fridayEndTime);
	}

	public boolean hasSaturday() {
		return has(saturdayStartTime, saturdayEndTime);
	}

	public boolean hasSunday() {
		return has(sundayStartTime, sundayEndTime);
	}

	/** Whether the day has its preferred hours (as HHmm text) set. */
	private static boolean has(String start, String end) {
		return start != null && !start.isEmpty() && end != null && !end.isEmpty();
	}
}
