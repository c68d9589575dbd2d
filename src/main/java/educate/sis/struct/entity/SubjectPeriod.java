/*
 * The subject registrations that fall in one period.
 */
package educate.sis.struct.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SubjectPeriod {
	@Id
	private String id;
	@ManyToOne
	private Period period;
	/**
	 * Owning side; one SubjectReg may sit in several periods.
	 */
	@ManyToMany
	private Collection<SubjectReg> subjectRegs = new ArrayList<SubjectReg>();
}
