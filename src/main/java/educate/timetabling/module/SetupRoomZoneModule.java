/*
 * Assigns rooms to numbered zones and removes them again, with zone 0 meaning a room has no zone.
 * Every query here lists only rooms whose grouped flag is null or 0, ordered by code. The add and
 * remove commands change zoneNumber on the chosen rooms in one transaction, then reload that
 * zone's rooms for zone.vm. listRooms shows the zone-0 rooms, and main turns null zone numbers
 * into 0 so that query finds them.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Room;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupRoomZoneModule extends LebahModule {

    private String basePath = "apps/timetabling/roomZone";
    private DbPersistence persistence = new DbPersistence();


    public String start() {

        // A null grouped flag counts the same as 0, so rooms that never had the flag set still
        // appear.
        List rooms = persistence.list("select r from educate.timetabling.entity.Room r where" +
                " r.grouped is null or r.grouped = 0 order by r.code");

        context.put("rooms", rooms);
        return basePath + "/start.vm";
    }

    @Command("addRoomsToZone")
    public String addRoomsToZone() {
        // A missing or non-numeric zoneNumber makes parseInt throw here, before any room is
        // changed.
        int zoneNo = Integer.parseInt(getParam("zoneNumber"));
        context.put("zone", zoneNo);

        // getParameterValues returns null when no checkbox was ticked; the update is then skipped
        // but the zone is still listed.
        String[] roomIds = request.getParameterValues("roomIds");

        if (roomIds != null) {
            // No save call follows the setter, so the new zone numbers reach the database only
            // through this commit.
            persistence.begin();
            for (String roomId : roomIds) {
                Room room = persistence.find(Room.class, roomId);
                room.setZoneNumber(zoneNo);
            }
            persistence.commit();
        }

        // The query runs after the commit, so the listed zone already includes the rooms just
        // added.
        List rooms = persistence.list("select r from educate.timetabling.entity.Room r " +
                " where (r.grouped is null or r.grouped = 0) and r.zoneNumber = " + zoneNo + " order by r.code");

        context.put("rooms", rooms);

        return basePath + "/zone.vm";
    }

    @Command("removeRoomsFromZone")
    public String removeRoomsFromZone() {
        int zoneNo = Integer.parseInt(getParam("zoneNumber"));
        context.put("zone", zoneNo);

        String[] roomIds = request.getParameterValues("roomIds");

        if (roomIds != null) {
            persistence.begin();
            for (String roomId : roomIds) {
                Room room = persistence.find(Room.class, roomId);
                // 0 is the unassigned value that listRooms filters on, so removed rooms go back
                // into that list.
                room.setZoneNumber(0);
            }
            persistence.commit();
        }

        List rooms = persistence.list("select r from educate.timetabling.entity.Room r " +
                " where (r.grouped is null or r.grouped = 0) and r.zoneNumber = " + zoneNo + " order by r.code");

        context.put("rooms", rooms);

        return basePath + "/zone.vm";
    }

    @Command("listRooms")
    public String listRooms() {
        List rooms = persistence.list("select r from educate.timetabling.entity.Room r " +
                " where (r.grouped is null or r.grouped = 0) and r.zoneNumber = 0 order by r.code");

        context.put("rooms", rooms);
        context.put("zone", 0);
        return basePath + "/listRooms.vm";
    }

    /**
     * One-off backfill: a comparison such as zoneNumber = 0 never matches null, so rooms with a
     * null zone would be missing from listRooms until this sets them to 0.
     */
    public static void main(String[] args) {
        DbPersistence persistence = new DbPersistence();
        persistence.begin();
        persistence.executeUpdate("update educate.timetabling.entity.Room r set r.zoneNumber = 0 where r.zoneNumber is null");
        persistence.commit();
    }
}
