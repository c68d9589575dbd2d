/*
 * One status of a student in a session and period, with embedded status flags and the subjects
 * taken under it.
 */
package educate.enrollment.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import educate.sis.struct.entity.Period;
import educate.sis.struct.entity.Session;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StudentStatus {
	@Id
	private String id;
	@ManyToOne
	private Student student;
	@ManyToOne
	private Session session;
	@ManyToOne
	private Period period;
	@Embedded
	private StudentStatusType type;
	/**
	 * StudentSubject.studentStatus owns this link; set it there for a row to be stored.
	 */
	@OneToMany(mappedBy = "studentStatus")
	private List<StudentSubject> studentSubjects = new ArrayList<StudentSubject>();
}
