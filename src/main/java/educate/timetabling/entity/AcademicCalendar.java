/*
 * A calendar for a delivery period, with embedded delivery type and status, and the activities in
 * it.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class AcademicCalendar {
	@Id
	private String id;
	private Date date_updated;
	@ManyToOne
	private DeliveryPeriod deliveryPeriod;
	@Embedded
	private ProgrammeDeliveryType programmeDeliveryTypes;
	@Embedded
	private AcademicCalendarStatus Status;
	/**
	 * AcademicActivity.academicCalendar owns this link; adding here alone stores nothing.
	 */
	@OneToMany(mappedBy = "academicCalendar")
	private List<AcademicActivity> academicActivity = new ArrayList<AcademicActivity>();
}
