/*
 * Portal module for managing the buildings of the user's campus and the blocks inside each
 * building. preProcess puts the campus and its state into the template context. listBuildings and
 * addBuilding scope buildings to that campus. Blocks are reached through a buildingId request
 * parameter and stored by adding them to the building's block collection between begin and commit.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupBuildingModule extends LebahModule{
    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/setupBuilding";
    private Campus campus;
    private State state;
    
    @Override
    public void preProcess() {        
        // The campus is taken from the request's user, and its state is read at once, so a campus
        // must be found for that user.
        campus = UserUtil.getCampus(request, persistence);
        state = campus.getState();
        context.put("campus", campus);
        context.put("state", state);
    }

    @Override
	public String start(){
        return basePath + "/start.vm";
    }
    
    @Command("listBuildings")
    public String listBuildings(){
        // Only buildings whose campus id equals the user's campus id are listed.
        String ql = "select b from educate.timetabling.entity.Building b " + 
                " where b.campus.id = '" + campus.getId() + "' ";
        List buildings = persistence.list(ql);
        context.put("buildings", buildings);
        return basePath + "/listBuildings.vm";
    }
    
    @Command("addBuilding")
    public String addBuilding(){
        Building b = new Building();
        // New buildings are always tied to the user's campus, which is what makes them appear in
        // listBuildings.
        b.setCampus(campus);
        b.setCode(getParam("buildingCode"));
        b.setName(getParam("buildingName"));
        
        persistence.begin();
        persistence.persist(b);
        persistence.commit();        
        return listBuildings();
    }
    
    @Command("listBlocks")
    public String listBlocks(){
        String buildingId = getParam("buildingId");
        Building building = persistence.find(Building.class, 
                buildingId);        
        context.put("building", building);
        return basePath + "/listBlocks.vm";
    }
    
    @Command("addBlock")
    public String addBlock(){
        String buildingId = getParam("buildingId");
        Building building = persistence.find(Building.class, 
                buildingId);        
        context.put("building", building);
        
        Block block = new Block();
        // The block points back to its building as well as being added to the building's
        // collection, so both directions agree when committed.
        block.setBuilding(building);
        block.setCode(getParam("blockCode"));
        block.setName(getParam("blockName"));
        building.getBlocks().add(block);
        
        // the block is saved through the building's block collection
        persistence.begin();
        persistence.commit();
        return listBlocks();
    }
    
    @Command("listFloors")
    public String listFloors(){
        String buildingId = getParam("buildingId");
        Building building = persistence.find(Building.class, 
                buildingId);        
        context.put("building", building);
        
        // Renders the blocks template with the selected building, the same output as listBlocks.
        return basePath + "/listBlocks.vm";
    }
    
    
}
