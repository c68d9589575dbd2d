/*
 * Checks that the SQL runner of DbQueryModule shows both same-named columns of a join.
 */
package db.data;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Campus;

public class DbQueryModuleTest {

	@Test
	public void showsEachColumnOfAJoinUnderTheSameName() throws Exception {
		// Saves "State of dbq1" and "Campus of dbq1", the two cell texts the assertion expects.
		Campus campus = Portal.campusFor("dbq1");
		String page = new Portal("dbq1", "admin").post("/c/db.data.DbQueryModule", "command", "runSQLStatement",
				"sql", "select s.name, c.name from State s join Campus c on c.state_id = s.id where c.id = '" + campus.getId() + "'");
		assertTrue(page, page.contains("<tr><th>NAME</th><th>NAME</th></tr>") && page.contains("<tr><td>State of dbq1</td><td>Campus of dbq1</td></tr>"));
	}
}
