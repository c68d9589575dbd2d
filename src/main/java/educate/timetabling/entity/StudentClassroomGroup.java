/*
 * A JPA entity assigning a student to a numbered group of a subject's classroom section; its id is
 * generated on first save when unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.enrollment.entity.Student;
import educate.sis.struct.entity.Subject;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StudentClassroomGroup {
	@Id
	private String id;
	@ManyToOne
	private Student student;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection classroomSection;
	private int groupNumber;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
