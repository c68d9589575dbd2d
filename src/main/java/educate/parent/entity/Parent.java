/*
 * A parent with an email, linked to any number of students.
 */
package educate.parent.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import educate.enrollment.entity.Student;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Parent {
	@Id
	private String id;
	private String email;
	/**
	 * Owning side; the join rows come from this list.
	 */
	@ManyToMany
	private List<Student> students = new ArrayList<Student>();
}
