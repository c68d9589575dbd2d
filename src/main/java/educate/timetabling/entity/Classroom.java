/*
 * One timetabled class: subject, section, slot, room, campus, teachers, student groups and timing,
 * with flags and counters for combining, grouping and scheduling.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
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
public class Classroom {
	@Id
	private String id;
	private String displayId;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Slot slot;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection classroomSection;
	@ManyToOne
	private ClassroomTemplate classroomTemplate;
	@ManyToOne
	private StudyMode studyMode;
	@ManyToOne
	private Room room;
	/**
	 * Main, co-teacher and weighted teacher links are kept separately, and nothing here keeps them
	 * consistent.
	 */
	@ManyToOne
	private Teacher teacher;
	@ManyToMany
	private List<Teacher> coTeachers = new ArrayList<Teacher>();
	/**
	 * A one-way link, so JPA keeps it in a join table. Every operation on a classroom cascades to
	 * its ClassTeacher rows.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	private Collection<ClassTeacher> classTeachers = new ArrayList<ClassTeacher>();
	/**
	 * Owning side; groups may be shared across classrooms.
	 */
	@ManyToMany
	private List<StudentSubjectGroup> studentSubjectGroups = new ArrayList<StudentSubjectGroup>();
	private String subjectTopic;
	private String bgcolor;
	private Date actualStartTime;
	private Date actualEndTime;
	private boolean autoGenerate;
	private boolean combined;
	/**
	 * combineId, combineSlotNo and groupNumber are plain values; nothing here checks them against
	 * combined or grouped.
	 */
	private String combineId;
	private int combineSlotNo;
	private int groupCount;
	private boolean grouped;
	private int groupNumber;
	private boolean replacement;
	private int scheduleType;
	private int size;

	/**
	 * Keeps an id set before persisting, else takes one from UniqueID.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
