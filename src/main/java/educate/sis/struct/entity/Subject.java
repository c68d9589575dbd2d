/*
 * A subject with its code, name, department, faculty and a group of equivalent subjects.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.EquivalentSubjectGroup;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Subject {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private AIMDepartment department;
	@ManyToOne
	private Faculty faculty;
	/**
	 * Many subjects may share one EquivalentSubjectGroup.
	 */
	@ManyToOne
	private EquivalentSubjectGroup subjectGroup;
}
