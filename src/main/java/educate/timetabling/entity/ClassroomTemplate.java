/*
 * The pattern a classroom is built from: subject, section, study mode, group, teachers, equivalent
 * templates, and weekday and position settings.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassroomTemplate {
	@Id
	private String id;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection section;
	@ManyToOne
	private StudyMode studyMode;
	@ManyToOne
	private ClassroomTemplateGroup group;
	@ManyToOne
	private Teacher teacher;
	/**
	 * Both teacher lists target Teacher, so each needs its own named join table; under JPA's
	 * default name they would share one.
	 */
	@ManyToMany
	@JoinTable(name = "ClassroomTemplate_teachers")
	private List<Teacher> teachers = new ArrayList<Teacher>();
	@ManyToMany
	@JoinTable(name = "ClassroomTemplate_coTeachers")
	private List<Teacher> coTeachers = new ArrayList<Teacher>();
	/**
	 * A one-way self link: adding B to A's list does not put A in B's list.
	 */
	@ManyToMany
	private Collection<ClassroomTemplate> equivalentClassrooms = new ArrayList<ClassroomTemplate>();
	private String bgcolor;
	/**
	 * Holds 1 or 0 when set through setDelete, but its own setter takes any int.
	 */
	private int canDelete;
	private int divideGroup;
	private int firstPosX;
	private int lastPosX;
	private int frequency;
	private int groupNumber;
	private int marker;
	private int scheduleType;
	private int sequence;
	private int size;
	private int tagNumber;
	/**
	 * One flag per weekday, each set on its own.
	 */
	private boolean monday;
	private boolean tuesday;
	private boolean wednesday;
	private boolean thursday;
	private boolean friday;
	private boolean saturday;
	private boolean sunday;

	/**
	 * Maps true to 1 and false to 0 in canDelete.
	 */
	public void setDelete(boolean delete) {
		canDelete = delete ? 1 : 0;
	}

	/**
	 * An id set before persisting is kept.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
