/*
 * A subject a student takes under one status, with its section and the classroom sections it is
 * placed in.
 */
package educate.enrollment.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.timetabling.entity.ClassroomSection;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StudentSubject {
	@Id
	private String id;
	@ManyToOne
	private StudentStatus studentStatus;
	@ManyToOne
	private Subject subject;
	@ManyToOne
	private SubjectSection section;
	/**
	 * This side owns the join table, so changes to this list are written at commit.
	 */
	@ManyToMany
	private List<ClassroomSection> classroomSections = new ArrayList<ClassroomSection>();
}
