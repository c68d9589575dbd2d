/*
 * Links a teacher to a subject and the classroom section they teach it in.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.timetabling.entity.ClassroomSection;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class TeacherSubject {
	@Id
	private String id;
	@ManyToOne
	private Teacher teacher;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection section;

	/**
	 * An id set before persisting is kept; otherwise one comes from UniqueID.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
