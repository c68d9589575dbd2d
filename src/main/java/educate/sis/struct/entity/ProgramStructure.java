/*
 * The subjects a program offers in one session at one learning centre, grouped by SubjectPeriod.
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
public class ProgramStructure {
	@Id
	private String id;
	@ManyToOne
	private Program program;
	@ManyToOne
	private Session session;
	@ManyToOne
	private LearningCentre learningCenter;
	/**
	 * Owning side; each SubjectPeriod may also belong to other structures.
	 */
	@ManyToMany
	private Collection<SubjectPeriod> subjectPeriod = new ArrayList<SubjectPeriod>();
}
