/*
 * A JPA entity recording one student's attendance in one classroom, as an int with an absence
 * remark; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.enrollment.entity.Student;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StudentAttendance {
	@Id
	private String id;
	@ManyToOne
	private Classroom classroom;
	@ManyToOne
	private Student student;
	private int attendance;
	private String absentRemark;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
