/*
 * A student record: its id, matric number, the name embedded from Biodata, the intake session and
 * the program it belongs to, and the statuses that point back at it.
 */
package educate.enrollment.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Student {
	@Id
	private String id;
	private String matricNo;
	private String fakeStudent;
	@Embedded
	private Biodata biodata;
	@ManyToOne
	private Session intake;
	@ManyToOne
	private Program program;
	/**
	 * StudentStatus.student owns this link, so adding to this list alone writes nothing to the
	 * database.
	 */
	@OneToMany(mappedBy = "student")
	private List<StudentStatus> status = new ArrayList<StudentStatus>();
}
