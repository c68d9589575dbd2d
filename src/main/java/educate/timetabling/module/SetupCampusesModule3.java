/*
 * Narrows the inherited setup screen to one campus: isAdmin is set false before the parent's
 * preProcess runs, and start and listBuildings show only that campus's buildings, sorted by name.
 */
package educate.timetabling.module;

import educate.timetabling.entity.Building;

import java.util.List;

import lebah.portal.action.Command;

public class SetupCampusesModule3 extends SetupCampusesModule2 {

	@Override
	public void preProcess() {
		isAdmin = false;
		super.preProcess();
	}

	@Override
	public String start() {
		// A failure while listing is only printed; start2.vm is still returned.
		try {
			listBuildings();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return path + "/start2.vm";
	}

	@Override
	@Command("listBuildings")
	public String listBuildings() {
		context.put("campus", campus);

		String h = "select b from educate.timetabling.entity.Building b where b.campus.id = '" + campus.getId() + "' order by b.name";
		List<Building> buildings = db.list(h);
		context.put("buildings", buildings);

		return path + "/listBuildings.vm";
	}

}
