/*
 * A teacher with a weightage on a classroom, reached only from Classroom.classTeachers.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Teacher;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassTeacher {
	@Id
	private String id;
	@ManyToOne
	private Teacher teacher;
	/**
	 * Stored as given; nothing here checks its range.
	 */
	private double weightage;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
