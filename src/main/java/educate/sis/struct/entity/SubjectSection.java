/*
 * A subject section identified by id and code.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SubjectSection {
	@Id
	private String id;
	private String code;
}
