/*
 * A JPA entity for a delivery period: a code, short and long descriptions and a start and end
 * date, under an id the caller must set.
 */
package educate.timetabling.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class DeliveryPeriod {
	@Id
	private String id;
	private String DELIVERYPERIODCODE;
	private String DELIVERYPERIODDESC;
	private String DELIVERYPERIODDESCLONG;
	private Date DELIVERYPERIODSTARTDATE;
	private Date DELIVERYPERIODENDDATE;
}
