/*
 * Stand-in for the portal framework's date helper: reads a date typed as dd-MM-yyyy, as the screens show them.
 */
package lebah.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public Date toDate(String text) {
		try {
			return new SimpleDateFormat("dd-MM-yyyy").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
