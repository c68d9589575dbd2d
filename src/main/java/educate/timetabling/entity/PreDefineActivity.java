/*
 * A JPA entity for a subject's section at a campus in one study mode, with a frequency and a
 * schedule type kept as plain ints; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class PreDefineActivity {
	@Id
	private String id;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private ClassroomSection section;
	@ManyToOne
	private StudyMode studyMode;
	private int frequency;
	private int scheduleType;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
