/*
 * Checks that the second room setup screen links to a state list, and that its campus list shows a
 * campus as its name followed by its state in brackets.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class SetupRoomModule2Test {
	private static final String M = "/c/educate.timetabling.module.SetupRoomModule2";

	@Test
	public void listsStatesAndCampuses() throws Exception {
		Portal.campusFor("sr21");
		Portal p = new Portal("sr21", "admin");
		assertTrue(p.get(M).contains("command=getStates") && p.get(M + "?command=getStates").contains("State of sr21"));
		assertTrue(p.get(M + "?command=getCampuses").contains("Campus of sr21 (State of sr21)"));
	}
}
