/*
 * Drives the timetabling session setup module through a full add, list, edit, save and delete
 * cycle as one admin user, checking both the rendered table rows and the stored Session. The steps
 * must run in order, because each later request targets the record that addSession created under
 * id TS1.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Session;

public class SetupTimeTableSessionModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupTimeTableSessionModule";

	@Test
	public void addsListsEditsAndDeletesTimetableSessions() throws Exception {
		// This Session is saved directly rather than through the module, and it must not appear in
		// the module's list, so the listing shows only some sessions.
		Session other = new Session();
		other.setName("Not timetabling TS1");
		Portal.save(other);
		Portal p = new Portal("ttsession1", "admin");
		String page = p.post(M, "command", "addSession", "code", "TS1", "name", "Session TS1", "startDate", "01-03-2030", "endDate", "31-08-2030");
		assertTrue(page.contains("<td>TS1</td><td>Session TS1</td><td>01-03-2030</td><td>31-08-2030</td>"));
		// The module is expected to set path number 10000 on the sessions it creates.
		assertEquals(10000, Portal.find(Session.class, "TS1").getPathNo());
		page = p.get(M);
		assertTrue(page.contains("Session TS1") && !page.contains("Not timetabling TS1"));
		assertTrue(p.get(M + "?command=editSession&sessionId=TS1").contains("name=\"sessionStartDate\" value=\"01-03-2030\""));
		// Save picks the record by sessionId and changes its code through sessionCode. Later
		// lookups still find it as TS1, so the record id stays TS1 while the shown code becomes
		// TS1B.
		page = p.post(M, "command", "saveSession", "sessionId", "TS1", "sessionCode", "TS1B", "sessionName", "Session TS1B",
				"sessionStartDate", "02-03-2030", "sessionEndDate", "30-08-2030");
		assertTrue(page.contains("<td>TS1B</td><td>Session TS1B</td><td>02-03-2030</td><td>30-08-2030</td>"));
		// Dates are posted as dd-MM-yyyy text and must be stored as the matching parsed Date.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").parse("30-08-2030"), Portal.find(Session.class, "TS1").getEndDate());
		assertTrue(!p.get(M + "?command=deleteSession&sessionId=TS1").contains("TS1B"));
		assertNull(Portal.find(Session.class, "TS1"));
	}
}
