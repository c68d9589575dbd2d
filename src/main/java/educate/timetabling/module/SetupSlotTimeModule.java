/*
 * Maintains the time slots of the current state: adding, editing start and end times, deleting,
 * and marking each slot blocked per weekday. One DbPersistence instance serves all commands, and
 * each write is wrapped in begin and commit. Most commands end by calling listSlotTimes, which
 * reloads the slots and renders listSlotTimes.vm. New slots go to the end of the sequence, with
 * posX one above the current highest.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.List;

import lebah.db.UniqueID;
import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupSlotTimeModule extends LebahModule {
    private String basePath = "apps/timetabling/slot_time";
    private DbPersistence persistence = new DbPersistence();

    /**
     * Runs before each command, giving every template the base path and a 12-hour formatter, so
     * that 14:05 displays as "2:05 PM".
     */
    public void preProcess() {
        System.out.println(command);
        context.put("path", basePath);
        context.put("timeFormat", new SimpleDateFormat("h:mm a"));
    }

    public String start() {
        State currentState = SlotTimeUtil.getState(request, persistence);

        context.put("state", currentState);
        listSlotTimes();
        return basePath + "/start.vm";
    }

    @Command("addSlotTime")
    public String addSlotTime() {
        String startHour = this.getParam("startHour");
        String startMin = this.getParam("startMin");
        String endHour = this.getParam("endHour");
        String endMin = this.getParam("endMin");

        // Time.valueOf needs h:mm:ss; for example startHour "8" and startMin "30" give "8:30:00",
        // which is 08:30. Malformed input makes it throw IllegalArgumentException before anything
        // is saved.
        String startTimeParam = startHour + ":" + startMin + ":00";
        String endTimeParam = endHour + ":" + endMin + ":00";

        Time startTime = Time.valueOf(startTimeParam);
        Time endTime = Time.valueOf(endTimeParam);

        State currentState = SlotTimeUtil.getState(request, persistence);
        int posX = 0;
        //get last posX
        List slotTimeList = SlotTimeUtil.getSlotTimesDesc(request, persistence);
        if (slotTimeList.size() > 0) {
            SlotTime lastSlotTime = (SlotTime) slotTimeList.get(0);
            posX = lastSlotTime.getPosX();
        }


        posX++;

        persistence.begin();
        SlotTime slotTime = new SlotTime();
        slotTime.setId(UniqueID.getUID());
        // The slot is tied to the state resolved from this request, so slots of other states are
        // not affected.
        slotTime.setState(currentState);
        slotTime.setPosX(posX);
        slotTime.setStartTime(startTime);
        slotTime.setEndTime(endTime);
        persistence.persist(slotTime);
        persistence.commit();

        return listSlotTimes();
    }

    @Command("editSlotTime")
    public String editSlotTime() {
        // Fields are named with the slot id as a suffix, for example startHour_<id>, so one page
        // can hold editable rows for many slots. Only the times change; posX stays as it was.
        String slotTimeId = getParam("slotTimeId");
        SlotTime slotTime = persistence.find(SlotTime.class, slotTimeId);

        String startHour = this.getParam("startHour_" + slotTimeId);
        String startMin = this.getParam("startMin_" + slotTimeId);
        String endHour = this.getParam("endHour_" + slotTimeId);
        String endMin = this.getParam("endMin_" + slotTimeId);

        String startTimeParam = startHour + ":" + startMin + ":00";
        String endTimeParam = endHour + ":" + endMin + ":00";

        Time startTime = Time.valueOf(startTimeParam);
        Time endTime = Time.valueOf(endTimeParam);

        persistence.begin();
        slotTime.setStartTime(startTime);
        slotTime.setEndTime(endTime);
        persistence.commit();

        return listSlotTimes();
    }

    @Command("getSlotTimes")
    private String listSlotTimes() {
        List slotTimeList = SlotTimeUtil.getSlotTimes(request, persistence);
        context.put("slotTimeList", slotTimeList);

        int size = slotTimeList.size();

        if (size > 0) {
            SlotTime lastSlotTime = (SlotTime) slotTimeList.get(size - 1);
            context.put("hourStart", lastSlotTime.getDisplayHourStart());
            context.put("minuteStart", lastSlotTime.getDisplayMinuteStart());
            context.put("hourEnd", lastSlotTime.getDisplayHourEnd());
            context.put("minuteEnd", lastSlotTime.getDisplayMinuteEnd());
        }

        return basePath + "/listSlotTimes.vm";
    }

    @Command("deleteSlotTime")
    public String deleteSlotTime() {
        String slotTimeId = getParam("slotTimeId");
        SlotTime slotTime = persistence.find(SlotTime.class, slotTimeId);
        persistence.begin();
        // The other slots are not renumbered, so a gap in posX can remain. addSlotTime still uses
        // the highest posX plus one.
        persistence.remove(slotTime);
        persistence.commit();
        return listSlotTimes();
    }

    @Command("setBlocked")
    public String setBlocked() {
        String slotTimeId = getParam("slotTimeId");
        SlotTime slotTime = persistence.find(SlotTime.class, slotTimeId);

        context.put("slotTime", slotTime);

        // Each day defaults to 0, so a missing or non-numeric parameter, such as an unticked
        // checkbox, leaves that day unblocked. Only the exact value 1 blocks a day.
        int blockedMonday = 0;
        int blockedTuesday = 0;
        int blockedWednesday = 0;
        int blockedThursday = 0;
        int blockedFriday = 0;
        int blockedSaturday = 0;
        int blockedSunday = 0;

        try {
            blockedMonday = Integer.parseInt(getParam("blockedMonday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedTuesday = Integer.parseInt(getParam("blockedTuesday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedWednesday = Integer.parseInt(getParam("blockedWednesday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedThursday = Integer.parseInt(getParam("blockedThursday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedFriday = Integer.parseInt(getParam("blockedFriday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedSaturday = Integer.parseInt(getParam("blockedSaturday_" + slotTimeId));
        }
        catch (Exception e) {
        }
        try {
            blockedSunday = Integer.parseInt(getParam("blockedSunday_" + slotTimeId));
        }
        catch (Exception e) {
        }


        // All seven flags are overwritten on every call, so a day not sent in the request is
        // cleared rather than kept.
        persistence.begin();
        slotTime.setBlockedMonday(blockedMonday == 1);
        slotTime.setBlockedTuesday(blockedTuesday == 1);
        slotTime.setBlockedWednesday(blockedWednesday == 1);
        slotTime.setBlockedThursday(blockedThursday == 1);
        slotTime.setBlockedFriday(blockedFriday == 1);
        slotTime.setBlockedSaturday(blockedSaturday == 1);
        slotTime.setBlockedSunday(blockedSunday == 1);
        persistence.commit();

        return basePath + "/updateBlocked.vm";
    }
}
