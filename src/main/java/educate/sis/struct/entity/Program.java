/*
 * A program with its department, plus an embedded course, giving its faculty, and level.
 */
package educate.sis.struct.entity;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import educate.timetabling.entity.AIMDepartment;
import lombok.Getter;
import lombok.Setter;

/**
 * department is an AIMDepartment, separate from the Faculty reached through course.
 */
@Entity
@Getter
@Setter
public class Program {
	@Id
	private String id;
	private String name;
	@ManyToOne
	private AIMDepartment department;
	@Embedded
	private Course course;
	@Embedded
	private Level level;
}
