/*
 * Serves the room setup screens of the portal: each @Command method reads request parameters,
 * reads or changes Room rows through one DbPersistence kept for the life of the module, puts what
 * the template needs into the context and returns a template path under viewPath. Changes are
 * wrapped in db.begin() and db.commit(), and classroom type links go through static RoomUtil
 * methods. Commands that change the room list end by reloading rooms, classroom types and a
 * RoomUtil into the context so room_list.vm can redraw, while per-field edits return empty.vm and
 * reload nothing. A combined room is a Room with combined set and a list of member rooms.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Room;

import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupRoomModule extends LebahModule {
    
    /**
     * Template names are appended straight after the trailing slash, e.g. "start.vm" gives
     * "apps/timetabling/rooms/start.vm".
     */
    private String viewPath = "apps/timetabling/rooms/";
    /**
     * Shared by every command of this instance; the begin and commit calls below all go through
     * it.
     */
    private DbPersistence db;

    public SetupRoomModule(){
        db = new DbPersistence();
    }
    
    @Override
    public void preProcess() {
        // Dropped before each command so a message that deleteRoom put into the context is not
        // shown again on the next request.
        context.remove("deleteMessage");
        System.out.println( this.command);
    }

    @Override
    public String start() {
        loadRoomContext();
        return viewPath + "start.vm";
    }
    
    private void loadRoomContext(){
        // Both tests are needed because a null grouped column does not match "= 0"; rooms with any
        // other grouped value are left out of the list.
        String selectString = "select r from educate.timetabling.entity.Room r where r.grouped is null or r.grouped = 0 order by r.code";
        List<Room> rooms = db.list(selectString);
        context.put("rooms", rooms);
        
        // Priority first, then sequence, decides the order in which the template shows the
        // classroom types.
        String selectClassTypeString = "select ct from ClassroomType ct order by ct.priority, ct.sequence";
        List<ClassroomType> classroomTypes = db.list(selectClassTypeString);
        context.put("classroomTypes", classroomTypes);
        
        // Handed to the template so it can call RoomUtil methods while rendering each room.
        RoomUtil roomUtil = new RoomUtil();
        context.put("roomUtil", roomUtil);
    }

    // doubles single quotes so a value can be placed inside a quoted query literal
    private static String escapeQuotes(String value){
        return value == null ? null : value.replace("'", "''");
    }
    
    
    @Command("addRoom")
    public String addRoom(){
        // The new room gets the next number after the highest sequence, e.g. a highest of 7 gives
        // 8; on an empty table MAX yields null and seq stays 1.
        int seq = 1;
        String selectString = "select MAX(r.sequence) from educate.timetabling.entity.Room r";
        Integer sequence = (Integer) db.get(selectString);
        if( sequence != null ) 
            seq = sequence + 1;
        
        String code = getParam("room_code");
        String name = getParam("room_name");
        int capacity = getParamAsInteger("room_capacity");
        int examCapacity = getParamAsInteger("room_examCapacity");
    
        Room room = null;
        
        db.begin();
        
            room = new Room();
            room.setCode(code);
            room.setName(name);
            room.setCapacity(capacity); 
            room.setExamCapacity(examCapacity);
            // A room added here is never a combined room and has no member rooms.
            room.setCombined(false);
            room.setSequence(seq);
            db.persist(room);
        
        db.commit();
        
        // Reloaded after the commit so the returned list already contains the new room.
        loadRoomContext();
        
        return viewPath + "room_list.vm";
    }
    
    @Command("updateCode")
    public String updateCode(){
        String roomId = getParam("roomId");
        // Each room has its own input, named after its id, e.g. roomId 12 reads "code_12", so one
        // page can hold the fields of many rooms.
        String code = getParam("code_" + roomId);
        Room room = null;
        
        db.begin();
        // No persist call follows; setting the field on the found room between begin and commit is
        // the whole update.
        room = db.find( Room.class, roomId);
        room.setCode(code);

        db.commit();
        
        // An inline edit needs no redrawn list, so an empty template is returned.
        return viewPath + "empty.vm";
    }
    
    @Command("updateName")
    public String updateName(){
        String roomId = getParam("roomId");
        String name = getParam("name_" + roomId);
        
        Room room = null;
        
        db.begin();
        room = db.find( Room.class, roomId);
        room.setName( name);

        db.commit();
        
        return viewPath + "empty.vm";
    }

    @Command("updateCapacity")
    public String updateCapacity(){
        String roomId = getParam("roomId");
        // Read from "capacity_" plus the room id, the same naming as the code and name edits.
        int capacity = getParamAsInteger("capacity_" + roomId);

        Room room = null;
        
        db.begin();
        room = db.find( Room.class, roomId);
        room.setCapacity(capacity);

        db.commit();
        
        return viewPath + "empty.vm";
    }

    @Command("updateExamCapacity")
    public String updateExamCapacity(){
        String roomId = getParam("roomId");
        // Read from "examCapacity_" plus the room id; only the exam capacity changes, not the
        // normal capacity.
        int capacity = getParamAsInteger("examCapacity_" + roomId);

        Room room = null;
        
        db.begin();
        room = db.find( Room.class, roomId);
        room.setExamCapacity(capacity);

        db.commit();
        
        
        return viewPath + "empty.vm";
    }

    @Command("addDeleteClassroomType")
    public String addDeleteClassroomType(){
        String roomId = getParam("roomId");
        String classroomTypeId = getParam("classroomTypeId");

        // Echoed back so the returned template can tell which room and type cell it answers for.
        context.put("roomId", roomId);
        context.put("classroomTypeId", classroomTypeId);

        Room room = db.find( Room.class, roomId);
        ClassroomType classroomType = db.find( ClassroomType.class, classroomTypeId);
        
        // The checkbox name joins both ids, e.g. type 3 and room 12 give
        // "checkClassroomType_3_12"; only "1" adds the link, and any other value, or no value,
        // removes it.
        String addDelete = getParam("checkClassroomType_" + classroomTypeId + "_" + roomId);

        if( "1".equals( addDelete )){
            RoomUtil.addClassroomType(db, classroomType, room);
            // Tells the template which of the two actions was taken.
            context.put("updateType", "add");
        }else{
            RoomUtil.deleteClassroomType(db, classroomType, room);
            context.put("updateType", "delete");
        }
         
        return viewPath + "addDeleteClassroomType.vm";
    }
    
    @Command("combinedRoomList")
    public String combinedRoomList(){
        // Only rooms that are not combined are offered as members, in sequence order.
        List<Room> roomList = db.list("select r from educate.timetabling.entity.Room r where r.combined = 0 order by r.sequence");
        context.put("roomList", roomList);
        
        return viewPath + "combinedRoomList.vm";
    }

    
    @Command("addCombinedRoom")
    public String addCombinedRoom(){
        
        // Same next-sequence rule as addRoom.
        int seq = 1;
        String selectString = "select MAX(r.sequence) from educate.timetabling.entity.Room r";
        Integer sequence = (Integer) db.get(selectString);
        if( sequence != null ) 
            seq = sequence + 1;
        
        String code = getParam("room_code");
        String name = getParam("room_name");
        // Kept as text and turned into a number only when the room is built; a value that is not a
        // whole number makes Integer.parseInt throw NumberFormatException.
        String capacity = getParam("room_capacity");
        // Holds every ticked room id; with none ticked it is null, no room is created and the list
        // is still reloaded.
        String[] roomIds = request.getParameterValues("roomIds");
        
        if( roomIds != null ) {
            List<Room> roomList = new ArrayList();
            for (String id : roomIds) {
                Room r = db.find( Room.class, id );
                roomList.add( r );
            }
    
            Room room = null;
            
            db.begin();
            
                room = new Room();
                room.setCode(code);
                room.setName(name);
                room.setCapacity(Integer.parseInt(capacity));
                // Exam capacity is not set for a combined room here; its members come from the
                // ticked ids in their given order.
                room.setCombined( true ); 
                room.setCombinedRooms(roomList);
                room.setSequence(seq);
                db.persist(room);
            
            db.commit();
        }
        
        loadRoomContext();
        return viewPath + "room_list.vm";
    }
    
    @Command("deleteRoom")
    public String deleteRoom(){
        
        String roomId = getParam("roomId");
        Room room = db.find( Room.class, roomId);
        
        Long c = 0l;
        
        // Counts combined rooms that have this room as a member; escapeQuotes keeps a quote in the
        // id inside the literal.
        String selectString = "select count(c) from educate.timetabling.entity.Room c Join c.combinedRooms r where r.id = '" + escapeQuotes(roomId) + "'";
        c = (Long) db.get(selectString);
        
        
        // Checks run in order, membership first, and the classroom count is only queried when the
        // first count is 0, so c ends up holding whichever count decided the outcome.
        if (c > 0l) {
            context.put("deleteMessage","Room is used as part of a combined rooms");
        
        } else {
            // Counts classroom schedule rows that point at this room.
            selectString = "select count(c) from educate.timetabling.entity.Classroom c where c.room.id = '" + escapeQuotes(roomId) + "'";
            c = (Long) db.get(selectString);
            if (c > 0l) {
                context.put("deleteMessage","Room is being used in a Classroom schedule.");
            }
        }
        
        // only remove a room that nothing refers to; it leaves the classroom types first
        if( c == 0l ){
            RoomUtil.clearLearningActivityType(db, room);
            
            db.begin();
            
            db.remove(room);
            
            db.commit();
        }
        
        // The list is reloaded whether or not the room was removed, and any deleteMessage stays in
        // the context for room_list.vm.
        loadRoomContext();
        
        return viewPath + "room_list.vm";
    }
    
    
    @Command("getCombinedRoomList")
    public String getCombinedRoomList(){
        String roomId = getParam("roomId");
        Room room = db.find( Room.class, roomId);
        context.put("room", room);
        
        // The current members go to the template next to all candidate rooms so it can mark which
        // are already chosen.
        List<Room> combinedRooms = room.getCombinedRooms();
        context.put("combinedRooms", combinedRooms);

        List<Room> roomList = db.list("select r from educate.timetabling.entity.Room r where r.combined = 0 order by r.sequence");
        context.put("roomList", roomList);
        
        return viewPath + "getCombinedRoomList.vm";
    }
    
    
    @Command("updateCombinedRoom")
    public String updateCombinedRoom(){
        String roomId = getParam("roomId");
        
        Room r = db.find( Room.class, roomId );
        
        // A copy taken before any change, so the comparisons below still see the members as they
        // were when the request came in.
        List<Room> oldRooms = new ArrayList<Room>();
        oldRooms.addAll(r.getCombinedRooms());
        
        // With no box ticked this is null and the members are left as they are, not cleared.
        String[] roomIds = request.getParameterValues("roomIds_" + roomId);
        
        if( roomIds != null ) {
            List<Room> roomList = new ArrayList();
            for (String id : roomIds) {
                roomList.add( db.find( Room.class, id));
            }
                
            // Removes members that were unticked, then adds newly ticked rooms, each change in its
            // own transaction; e.g. old A, B and new B, C remove A and add C, while B is
            // untouched.
            for (Room oldRoom : oldRooms) {
                if (!roomList.contains( oldRoom )){
                   db.begin();
                    r.getCombinedRooms().remove( oldRoom );
                    db.commit();
                }
            }
            
            for (Room room : roomList) {
                if (!oldRooms.contains( room )){
                    db.begin();
                    r.getCombinedRooms().add( room );
                    db.commit();
                }
            }
            
        }
        
        loadRoomContext();
        
        return viewPath + "room_list.vm";
    }
    
    @Command("filterByCode")
    public String filterByCode(){
        String code = getParam("filterByCode");
        
        // Matches the text anywhere in the code, keeps the same grouped filter as the full list,
        // and loads the same classroom types and RoomUtil as loadRoomContext.
        String selectString = "select r from educate.timetabling.entity.Room r where r.code like '%" + escapeQuotes(code) + "%' and (r.grouped is null or r.grouped = 0) order by r.code";
        List<Room> rooms = db.list(selectString);
        context.put("rooms", rooms);
        
        String selectClassTypeString = "select ct from ClassroomType ct order by ct.priority, ct.sequence";
        List<ClassroomType> classroomTypes = db.list(selectClassTypeString);
        context.put("classroomTypes", classroomTypes);
        
        RoomUtil roomUtil = new RoomUtil();
        context.put("roomUtil", roomUtil);
        
        return viewPath + "room_list.vm";
    }

    @Command("filterByName")
    public String filterByName(){
        String name = getParam("filterByName");
        
        // Same as filterByCode but matches on name; results are still ordered by code.
        String selectString = "select r from educate.timetabling.entity.Room r where r.name like '%" + escapeQuotes(name) + "%' and (r.grouped is null or r.grouped = 0) order by r.code";
        List<Room> rooms = db.list(selectString);
        context.put("rooms", rooms);
        
        String selectClassTypeString = "select ct from ClassroomType ct order by ct.priority, ct.sequence";
        List<ClassroomType> classroomTypes = db.list(selectClassTypeString);
        context.put("classroomTypes", classroomTypes);
        
        RoomUtil roomUtil = new RoomUtil();
        context.put("roomUtil", roomUtil);
        
        return viewPath + "room_list.vm";
    }
    
    @Command("listAllRooms")
    public String listAllRooms(){
        // Loads the same three context entries as loadRoomContext, without any filter.
        String selectString = "select r from educate.timetabling.entity.Room r where r.grouped is null or r.grouped = 0 order by r.code";
        List<Room> rooms = db.list(selectString);
        context.put("rooms", rooms);
        
        String selectClassTypeString = "select ct from ClassroomType ct order by ct.priority, ct.sequence";
        List<ClassroomType> classroomTypes = db.list(selectClassTypeString);
        context.put("classroomTypes", classroomTypes);
        
        RoomUtil roomUtil = new RoomUtil();
        context.put("roomUtil", roomUtil);
        
        return viewPath + "room_list.vm";
    }

}
