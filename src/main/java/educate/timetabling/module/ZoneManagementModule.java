/*
 * Manages zones of the logged-in user's campus, where a zone groups building blocks and its zone
 * number is copied onto every room on every floor of those blocks. preProcess loads the user,
 * campus and state into fields and the template context for the commands to use. Each command
 * reads request parameters, changes entities through the shared DbPersistence, and returns a
 * template path under basePath; saveZone routes to addZone or updateZone, and both rewrite room
 * zone numbers and end by re-listing zones.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.TimetableUser;
import educate.timetabling.entity.Zone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ZoneManagementModule extends LebahModule{
    
    /**
     * Shared by every command of this module instance.
     */
    private DbPersistence db = new DbPersistence();
    private String basePath = "apps/timetabling2/zoneManagement";
    
    /**
     * Set by preProcess; listZones and editZone call campus.getId(), so they need it non-null.
     */
    protected Campus campus;
    protected State state;
    
    protected String userId;
    protected TimetableUser user = null;
    
     public void preProcess(){
         
         
         System.out.println(command);
         
        userId = (String) request.getSession().getAttribute("_portal_login");

        user = (TimetableUser) db.get("select u from TimetableUser u where u.userId = '" + userId + "'");
      
        context.put("user", user);
        
        // Taken from the user's first UserCampus row; state is only filled when a campus was
        // found.
        campus = UserUtil.getCampus(request, db);
        
        if(campus != null){
            state = campus.getState();
        }
        
        context.put("campus", campus);
        context.put("state", state);
       
        context.put("df", new SimpleDateFormat("dd-MM-yyyy"));
        
         
     }
     
    /**
     * Shows the zone list; if loading fails, the exception is printed and the start template is
     * still returned.
     */
    public String start(){
         
        try{
            listZones();

        }catch(Exception e){
            e.printStackTrace();
        }
         
        return basePath + "/start.vm";
     
    }
    
    @Command("listZones")
    public String listZones(){
        
         List<Zone> zones = db.list("select z from Zone z where z.campus.id = '" + campus.getId() + "' order by z.zoneNumber");
         context.put("zones", zones);
         
         return basePath + "/listZones.vm";
        
    }
    
    @Command("editZone")
    public String editZone(){
        
        String zoneId = getParam("zoneId");
        
        Zone zone = db.find(Zone.class, zoneId);
        context.put("zone", zone);
        
        List buildings = db.list("select b from educate.timetabling.entity.Building b where b.campus.id = '" + campus.getId() + "' ");
        context.put("buildings", buildings);
        
        return basePath + "/editZone.vm";
        
    }
    
    
    @Command("saveZone")
    public String saveZone(){
        
        // An empty zoneId marks a new zone; any other value is taken as an existing zone's id.
        if("".equals(getParam("zoneId"))){
            return addZone();
        }else{
            return updateZone();
        }
        
    }
    
    @Command("checkZoneCode")
    public String checkZoneCode(){
        
        String zoneId = getParam("zoneId");
        // Uppercased to match how addZone and updateZone store codes.
        String zoneCode = getParam("zoneCode").toUpperCase();
        
        if("".equals(zoneCode)){
            context.put("valid", false);
        }else{
        
            List<Zone> zones;
            if("".equals(zoneId)){
                // Uniqueness is checked against zones of every campus, not only the current one.
                zones = db.list("select z from Zone z where z.code = '" + escapeQuotes(zoneCode) + "'");
            }else{
                // When editing, the zone's own row is excluded, so keeping its current code stays
                // valid.
                zones = db.list("select z from Zone z where z.code = '" + escapeQuotes(zoneCode) + "' and z.id <> '" + escapeQuotes(zoneId) + "'");
            }

            context.put("valid", zones.size() == 0);
            
        }
        
        context.put("zoneId", zoneId);
        return basePath + "/dataValidation.vm";
        
    }
    
    // doubles single quotes so request values stay inside the query's string literal
    private static String escapeQuotes(String value){
        return value == null ? null : value.replace("'", "''");
    }
    
    
    @Command("addZone")
    public String addZone(){
        
         System.out.println("addZone");
         
         int zoneNumber = 1;
         
         // Zone numbers are allocated across all campuses: the next is the overall maximum plus 1,
         // so with a highest number of 7 the new zone gets 8, and the first zone ever gets 1.
         Integer maxZoneNumber = (Integer) db.get("select max(z.zoneNumber) from Zone z");

         if(maxZoneNumber != null){
            zoneNumber = maxZoneNumber.intValue() + 1;
         }
         
        System.out.println("zone number = " + zoneNumber );
        
        Zone zone = new Zone();
        zone.setCampus(campus);
        zone.setZoneNumber(zoneNumber);
        zone.setCode(getParam("zoneCode").toUpperCase());
        zone.setName(getParam("zoneName"));
                
        String[] blockIds = request.getParameterValues("blockIds");
        // Both sides of each block link are set, so zone.getBlocks(), which updateRoomData walks,
        // already holds the chosen blocks.
        if(blockIds != null){
            for(String blockId : blockIds){
                Block block = db.find(Block.class, blockId);
                zone.getBlocks().add(block);
                block.setZone(zone);
            }
        }
        
        db.begin();
        db.persist(zone);
        db.commit();
        
        // Runs after the zone is committed and stamps its number on every room of the chosen
        // blocks.
        updateRoomData(zone);
        
        return listZones();
        
    }
    
    
    @Command("updateZone")
    public String updateZone(){
        
        String zoneId = getParam("zoneId");
        Zone zone = db.find(Zone.class, zoneId);
        
        // Must run before the old blocks are detached, because it walks zone.getBlocks();
        // afterwards, rooms of blocks dropped from the zone would keep the old zone number.
        clearRoomZoneNumbers(zone);
        // Iterating a copy lets the loop remove blocks from zone.getBlocks() without a
        // ConcurrentModificationException.
        List<Block> list = new ArrayList();
        list.addAll(zone.getBlocks());
        
        for(Block b: list){
            zone.getBlocks().remove(b);
            b.setZone(null);
            
        }
        
         String[] blockIds = request.getParameterValues("blockIds");
        if(blockIds != null){
            for(String blockId : blockIds){
                Block block = db.find(Block.class, blockId);
                zone.getBlocks().add(block);
                block.setZone(zone);
                
            }
        }
        
        zone.setCode(getParam("zoneCode").toUpperCase());
        zone.setName(getParam("zoneName"));
        
        db.begin();
        db.commit();
        
        updateRoomData(zone);
        
        return listZones();
        
    }
    
    
    @Command("deleteZone")
    public String deleteZone(){
        
        String zoneId = getParam("zoneId");
        Zone zone = db.find(Zone.class, zoneId);
        
        List<Block> list = new ArrayList();
        list.addAll(zone.getBlocks());
        
        // Each block's link to the zone is cleared in its own transaction; only the block side
        // changes, so zone.getBlocks() still lists them for clearRoomZoneNumbers below.
        for(Block b: list){
            db.begin();
            b.setZone(null);
            db.commit();
        }
        
        clearRoomZoneNumbers(zone);
          
        db.begin();        
        // Removed only after its blocks and rooms no longer carry this zone.
        db.remove(zone);
        db.commit();
        
        return listZones();
        
    }
    
    /**
     * Walks each block, floor and room of the zone and sets the room's zoneNumber, all in one
     * transaction.
     */
    private void updateRoomData(Zone zone){
        
        System.out.println("updateRoomData for Zone " + zone.getCode());
        
        List<Block> blocks = zone.getBlocks();
        
        db.begin();
        
        for(Block block : blocks){
            
            for(Floor floor : block.getFloors()){
                
                for(Room room : floor.getRooms()){
                    room.setZoneNumber(zone.getZoneNumber());
                }
                
            }
            
        }
        
        db.commit();
        
    }
    
    /**
     * Resets rooms to 0; the numbers addZone assigns start at 1, so 0 does not collide with them.
     */
    private void clearRoomZoneNumbers(Zone zone){
        
        List<Block> blocks = zone.getBlocks();
        
        db.begin();
        
        for(Block block : blocks){
            
            for(Floor floor : block.getFloors()){
                
                for(Room room : floor.getRooms()){
                    room.setZoneNumber(0);
                }
                
            }
            
        }
        
        db.commit();
        
        
    }
    
    
     
}
