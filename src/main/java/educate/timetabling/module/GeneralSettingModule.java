/*
 * Portal module whose clearTimetableSlots command deletes slot-classroom links and classrooms
 * whose displayId equals a request parameter, within one session week on the current user's
 * campus. The command reads sessionId, weekNumber and displayId from the request, runs the
 * deletion in one transaction and answers with the result template. start shows the module's start
 * template.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotWeek;

import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class GeneralSettingModule extends LebahModule {
    /**
     * Each module instance opens its own persistence handle, and path prefixes every template name
     * it returns.
     */
    private DbPersistence db = new DbPersistence();
    private String path = "generalSettingModule";

    public GeneralSettingModule() {

    }

    public String start() {
        return path + "/start.vm";
    }

    @Command("clearTimetableSlots")
    public String clearTimetableSlots() throws Exception {
        deleteAllSlots(getParam("sessionId"), getParamAsInteger("weekNumber"), getParam("displayId"), UserUtil.getCampus(request, db));
        return path + "/result.vm";
    }


    /**
     * If no SlotWeek exists for the session and week, it returns without changing anything.
     * displayId must be non-null, because it is the receiver of each equals comparison. The
     * session id has its single quotes doubled before it goes into the query.
     */
    private void deleteAllSlots(String sessionId, int weekNumber, String displayId, Campus campus) throws Exception {
        SlotWeek swTarget = (SlotWeek) db.get("select sw from SlotWeek sw where sw.session.id = '" + (sessionId == null ? null : sessionId.replace("'", "''")) + "' and sw.weekNumber = " + weekNumber);
        if (swTarget == null) return;

        List<List<Slot>> slotList = new ArrayList<List<Slot>>();
        // One query per weekday posY from 1 to 7, each ordered by posX, so slots are visited day
        // by day and left to right.
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 1 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 2 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 3 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 4 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 5 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 6 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));
        slotList.add(db.list("select s from Slot s where s.campus.id = '" + campus.getId() + "' and s.posY = 7 and s.slotWeek.id = '" + swTarget.getId() + "' order by s.posX"));

        List<Classroom> classrooms = new ArrayList<Classroom>();
        List<SlotClassroom> slotClassrooms = new ArrayList<SlotClassroom>();

        // Every removal runs between begin and commit, so the deletions are saved together at
        // commit.
        db.begin();
        for (List<Slot> slots : slotList) {
            for (Slot slot : slots) {
                slotClassrooms.addAll(slot.getSlotClassrooms());
                // The loop walks a separate list, so removing from slot.getSlotClassrooms() inside
                // it does not disturb the iteration. Each link leaves the slot's collection before
                // it is deleted.
                for (SlotClassroom sc : slotClassrooms) {
                    if (displayId.equals(sc.getClassroom().getDisplayId())) {
                        slot.getSlotClassrooms().remove(sc);
                        db.remove(sc);
                    }
                }

                classrooms.addAll(slot.getClassrooms());
                // Classrooms are matched the same way and detached from their slot through
                // removeClassSession before being deleted.
                for (Classroom cr : classrooms) {
                    if (displayId.equals(cr.getDisplayId())) {
                        slot.removeClassSession(cr);
                        db.remove(cr);
                    }
                }
            }
        }

        db.commit();
    }
}
