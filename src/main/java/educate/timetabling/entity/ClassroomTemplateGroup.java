/*
 * A JPA entity for one numbered group of a subject's section at a campus, with its size, the
 * teachers it owns and the rooms, programs, faculty groups and student subject groups it is linked
 * to; its id is filled in just before the first save.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Subject;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassroomTemplateGroup {
	@Id
	private String id;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection section;
	private int groupNumber;
	private int size;
	/**
	 * Cascade ALL carries persist, merge and remove of the group through to these teacher rows;
	 * the many-to-many lists below have no cascade.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	private List<ClassTeacher> classTeachers = new ArrayList<ClassTeacher>();
	@ManyToMany
	private Collection<ClassroomGroupFaculty> facultyGroups = new ArrayList<ClassroomGroupFaculty>();
	@ManyToMany
	private Collection<Program> programs = new ArrayList<Program>();
	@ManyToMany
	private List<Room> rooms = new ArrayList<Room>();
	@ManyToMany
	private List<StudentSubjectGroup> studentSubjectGroups = new ArrayList<StudentSubjectGroup>();

	/**
	 * Runs before persist; an id already set by the caller is kept.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
