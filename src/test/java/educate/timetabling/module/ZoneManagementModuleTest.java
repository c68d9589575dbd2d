/*
 * Drives the zone screen as admin of campus "zm1". It checks that a code is free, saves a zone
 * over one block, changes its code and block, and then deletes it. After each step it reads back
 * the stored Zone, Block and Room. The helpers floor, row and id come from
 * SetupCampusesModule2Test.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupCampusesModule2Test.*;
import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.*;

public class ZoneManagementModuleTest {
	private static final String M = "/c/educate.timetabling.module.ZoneManagementModule";
	private static final String Q = M + "?command=";

	@Test
	public void makesChangesAndDeletesZonesOfTheCampus() throws Exception {
		// k is the block holding "zm1 room"; k2 is a second block in the same building.
		Block k = floor("zm1", "zm1 room", 1).getBlock();
		Block k2 = row(new Block(), null, "zm1 Block2", k.getBuilding());
		// A zone of another campus ("zm2"), which the zone list must not show.
		Portal.save(k2, row(new Zone(), null, "zm2 zone", Portal.campusFor("zm2")));
		String r = id("Room", "zm1 room");
		Portal p = new Portal("zm1", "admin");
		assertTrue(p.get(Q + "editZone").contains("zm1 Block2"));
		// An empty zoneId means a new zone.
		assertTrue(p.post(M, "command", "checkZoneCode", "zoneId", "", "zoneCode", "zm1").contains("The code is free."));
		String page = p.post(M, "command", "saveZone", "zoneId", "", "zoneCode", "zm1", "zoneName", "zm1 zone", "blockIds", k.getId());
		// The code is listed in upper case ("ZM1"), with each block given as its building and
		// block names.
		assertTrue(page.contains("<td>ZM1</td><td>zm1 zone</td><td>zm1 Building zm1 Block<br>") && !page.contains("zm2"));
		Zone z = Portal.find(Zone.class, id("Zone", "zm1 zone"));
		// Saving the zone over block k gives the room in that block the zone's number.
		assertEquals(z.getZoneNumber(), Portal.find(Room.class, r).getZoneNumber());
		// "Zm1" counts as taken, so the code check ignores case.
		assertTrue(p.post(M, "command", "checkZoneCode", "zoneId", "", "zoneCode", "Zm1").contains("taken"));
		// The zone's own code passes when its own id is sent, so an edit that keeps the code is
		// allowed.
		assertTrue(p.post(M, "command", "checkZoneCode", "zoneId", z.getId(), "zoneCode", "zm1").contains("free"));
		assertTrue(p.get(Q + "editZone&zoneId=" + z.getId()).contains("value=\"" + k.getId() + "\" checked"));
		p.post(M, "command", "saveZone", "zoneId", z.getId(), "zoneCode", "zm1b", "zoneName", "zm1 zone", "blockIds", k2.getId());
		assertEquals("ZM1B", Portal.find(Zone.class, z.getId()).getCode());
		// Moving the zone from k to k2 sets the room's zone number back to 0.
		assertEquals(0, Portal.find(Room.class, r).getZoneNumber());
		assertFalse(p.get(Q + "deleteZone&zoneId=" + z.getId()).contains("zm1 zone"));
		// Deleting the zone also clears it from block k2.
		assertTrue(Portal.find(Zone.class, z.getId()) == null && Portal.find(Block.class, k2.getId()).getZone() == null);
	}
}
