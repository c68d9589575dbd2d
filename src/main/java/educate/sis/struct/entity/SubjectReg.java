/*
 * A registration entry that points at one subject.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SubjectReg {
	@Id
	private String id;
	@ManyToOne
	private Subject subject;
}
