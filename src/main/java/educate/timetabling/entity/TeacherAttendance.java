/*
 * A JPA entity recording, as a yes or no flag, whether one teacher attended one classroom; its id
 * is generated on first save when unset.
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
public class TeacherAttendance {
	@Id
	private String id;
	@ManyToOne
	private Classroom classroom;
	@ManyToOne
	private Teacher teacher;
	private boolean attended;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
