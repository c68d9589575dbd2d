/*
 * Stand-alone program that deletes every Room row in one transaction, then persists rooms ROOM_1
 * to ROOM_9, each with capacity 10, in a second transaction.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Room;

public class CreateRooms {
    public static void main(String[] args){
        DbPersistence db = new DbPersistence();
        db.begin();
        db.executeUpdate("delete from educate.timetabling.entity.Room r");
        db.commit();
        db.begin();
        // Starting at 1 with the bound i<10 gives nine rooms, and each room's id and code are the
        // same string.
        for(int i=1;i<10;i++){
            String code = "ROOM_" + i;
            Room room = new Room();
            room.setId(code);
            room.setCode(code);
            room.setName("ROOM " + i);
            room.setCapacity(10);
            db.persist(room);
        }
        db.commit();
    }
}
