/*
 * Checks that after a row is changed by raw SQL, the building screen keeps showing the old value
 * until DataFlushModule's flush command runs, and shows the new value afterwards.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Building;

public class DataFlushModuleTest {

	@Test
	public void flushMakesScreensReadChangedRowsAgain() throws Exception {
		Building building = new Building();
		building.setName("Old name");
		building.setCampus(Portal.campusFor("flush"));
		Portal.save(building);
		Portal p = new Portal("flush", "admin");
		String blocks = "/c/educate.timetabling.module.SetupBuildingModule?command=listBlocks&buildingId=" + building.getId();
		assertTrue(p.get(blocks).contains("Old name"));
		p.post("/c/db.data.DbQueryModule", "command", "runSQLStatement",
				"sql", "update Building set name = 'New name' where id = '" + building.getId() + "'");
		// Straight after the SQL update the page must not show the new name yet; only the flush
		// below makes it appear.
		assertFalse(p.get(blocks).contains("New name"));
		assertTrue(p.post("/c/educate.timetabling.module.DataFlushModule", "command", "flush").startsWith("200"));
		assertTrue(p.get(blocks).contains("New name"));
	}
}
