/*
 * A classroom section with a type, an autoCreate flag and a sequence for ordering. StudentSubject,
 * TeacherSubject, Classroom and ClassroomTemplate refer to it.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassroomSection {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private ClassroomType classroomType;
	private boolean autoCreate;
	private int sequence;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
