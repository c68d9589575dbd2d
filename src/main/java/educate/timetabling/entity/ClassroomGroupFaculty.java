/*
 * A student group for classes, defined by campus, department, faculty, program, study mode and
 * size, with first-timer and repeater flags.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Faculty;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassroomGroupFaculty {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private AIMDepartment department;
	@ManyToOne
	private Faculty faculty;
	@ManyToOne
	private Program program;
	@ManyToOne
	private StudyMode studyMode;
	/**
	 * The flags are independent booleans; both may be true.
	 */
	private boolean firstTimer;
	private boolean repeater;
	private int size;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
