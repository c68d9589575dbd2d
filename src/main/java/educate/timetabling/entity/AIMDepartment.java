/*
 * A department with an id and name, used by Program, Subject and Teacher.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class AIMDepartment {
	@Id
	private String id;
	private String name;
}
