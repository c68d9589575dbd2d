/*
 * Sets which weekdays each time slot is blocked for, separately for each study mode. start offers
 * the study modes ordered by code. getSlotTimes loads one chosen study mode together with all
 * slots of the current state. setBlocked then writes the seven day flags for a single slot and
 * study mode pair. The request and template follow the same pattern as SetupSlotTimeModule, but
 * the flags are written through setters that take the study mode.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;

import java.text.SimpleDateFormat;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupSlotTimeStudyModeModule extends LebahModule {

    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/timetabling2/setupSlotTimeStudyMode";

    public void preProcess() {
        System.out.println(command);
        context.put("path", basePath);
        context.put("timeFormat", new SimpleDateFormat("h:mm a"));
    }

    public String start() {
        // The state comes from the request, the same way SlotTimeUtil resolves it in
        // SetupSlotTimeModule.
        State currentState = SlotTimeUtil.getState(request, persistence);

        context.put("state", currentState);

        List studyModes = persistence.list("select s from StudyMode s order by s.code");

        context.put("studyModes", studyModes);

        return basePath + "/start.vm";
    }


    @Command("getSlotTimes")
    public String getSlotTimes() {
        // The study mode only goes into the context for the template; the slot list itself is not
        // filtered by it.
        StudyMode studyMode = persistence.find(StudyMode.class, getParam("studyModeId"));
        context.put("studyMode", studyMode);
        List slotTimeList = SlotTimeUtil.getSlotTimes(request, persistence);
        context.put("slotTimeList", slotTimeList);



        return basePath + "/listSlotTimes.vm";
    }

    @Command("setBlocked")
    public String setBlocked() {
        String studyModeId = getParam("studyModeId");
        StudyMode studyMode = persistence.find(StudyMode.class, studyModeId);
        context.put("studyMode", studyMode);
        System.out.println("study mode = " + studyMode);


        // Day parameter names carry only the slot id as a suffix, so the study mode is chosen by
        // the separate studyModeId parameter.
        String slotTimeId = getParam("slotTimeId");
        SlotTime slotTime = persistence.find(SlotTime.class, slotTimeId);
        context.put("slotTime", slotTime);

        // Each day defaults to 0, and a missing or non-numeric parameter leaves that day unblocked
        // for this study mode.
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


        // The two-argument setters take the study mode, so these flags are set per study mode
        // rather than through the one-argument setters that SetupSlotTimeModule uses.
        persistence.begin();
        slotTime.setBlockedMonday(studyMode, blockedMonday == 1);
        slotTime.setBlockedTuesday(studyMode, blockedTuesday == 1);
        slotTime.setBlockedWednesday(studyMode, blockedWednesday == 1);
        slotTime.setBlockedThursday(studyMode, blockedThursday == 1);
        slotTime.setBlockedFriday(studyMode, blockedFriday == 1);
        slotTime.setBlockedSaturday(studyMode, blockedSaturday == 1);
        slotTime.setBlockedSunday(studyMode, blockedSunday == 1);
        persistence.commit();

        return basePath + "/updateBlocked.vm";
    }
}
