/*
 * A JPA entity for a coded, named, numbered student group of a subject at a campus under a faculty
 * group, which ClassroomTemplateGroup links many-to-many; its id is generated on first save when
 * unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Subject;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StudentSubjectGroup {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomGroupFaculty facultyGroup;
	private int groupNumber;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
