/*
 * Checks the building screen: buildings listed and added only for the user's campus, blocks added
 * under a building, and floors listed per block. Fixtures come from Portal.campusFor and the floor
 * helper of SetupCampusesModule2Test.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;

public class SetupBuildingModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupBuildingModule";

	@Test
	public void listsAndAddsBuildingsOfTheUsersCampusOnly() throws Exception {
		Campus mine = Portal.campusFor("building1");
		// A building on another login's campus, which must never appear in this user's list.
		Building other = new Building();
		other.setName("Elsewhere");
		other.setCampus(Portal.campusFor("building2"));
		Portal.save(other);
		Portal p = new Portal("building1", "admin");
		assertTrue(p.get(M).contains("Buildings of " + mine.getName()));
		String page = p.post(M, "command", "addBuilding", "buildingCode", "B1", "buildingName", "Library");
		assertTrue(page.contains("<td>B1</td><td>Library</td>"));
		assertTrue(p.get(M + "?command=listBuildings").contains("Library"));
		// The page returned by addBuilding must leave out the other campus's building.
		assertTrue(!page.contains("Elsewhere"));
	}

	@Test
	public void addsAndListsBlocksOfABuilding() throws Exception {
		Building building = new Building();
		building.setName("Hall");
		building.setCampus(Portal.campusFor("building3"));
		Portal.save(building);
		Portal p = new Portal("building3", "admin");
		String page = p.post(M, "command", "addBlock", "buildingId", building.getId(), "blockCode", "K", "blockName", "North");
		assertTrue(page.contains("Blocks of Hall") && page.contains("<td>K</td><td>North</td>"));
		assertTrue(p.get(M + "?command=listBlocks&buildingId=" + building.getId()).contains("North"));
		// The floor list of a building also shows its blocks, even one with no floors yet.
		assertTrue(p.get(M + "?command=listFloors&buildingId=" + building.getId()).contains("North"));
	}

	@Test
	public void showsTheFloorsOfEachBlock() throws Exception {
		// The floor helper with no rooms gives one building, block and floor, all named after the
		// login.
		educate.timetabling.entity.Floor f = SetupCampusesModule2Test.floor("building4");
		Portal p = new Portal("building4", "admin");
		assertTrue(p.get(M + "?command=listBuildings").contains("listFloors&buildingId=" + f.getBlock().getBuilding().getId()));
		String page = p.get(M + "?command=listFloors&buildingId=" + f.getBlock().getBuilding().getId());
		// Each block row lists its floors after a space, each followed by a line break.
		assertTrue(page.contains("<td>building4 Block</td><td> building4 Floor<br></td>"));
	}
}
