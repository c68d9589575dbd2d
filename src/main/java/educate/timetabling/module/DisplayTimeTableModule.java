/*
 * Builds the data for a seven-day timetable view of week 13 of the current session. start looks up
 * that SlotWeek, then for day numbers 1 to 7 adds each day's slots, ordered by posX, to slotDays.
 * When the TimetableSession has a start date, it also puts each day's calendar date in slotDates,
 * keyed by day number. Both collections go into the template context.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.StudentRegistrationUtil;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.TimetableSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lebah.portal.action.LebahModule;

public class DisplayTimeTableModule extends LebahModule{
    private DbPersistence persistence;
    
    public DisplayTimeTableModule(){
        persistence = new DbPersistence();
    }
    
    public String start(){
        Session session = StudentRegistrationUtil.getCurrentSession();
        SlotWeek week = session == null ? null : (SlotWeek)persistence.get(
            "select sw from SlotWeek sw where sw.weekNumber = 13"
            + " and sw.session.id = '" + session.getId() + "'"
        );
        // Outside every session, or before its week 13 is made, there are no days to show.
        if(week == null){
            return "apps/timetabling/display/display.vm";
        }
        TimetableSession ts = (TimetableSession)persistence.get(
            "select t from TimetableSession t where t.session.id = '" + session.getId() + "'"
        );
        Date date = ts.getStartDate();
        List slotDays = new ArrayList();
        Map slotDates = new HashMap();
        // The map and list are placed in the context before the loop fills them, so the template
        // sees the filled versions.
        context.put("slotDates", slotDates);
        context.put("slotDays", slotDays);
        for(int i=1;i<8;i++){
            Calendar cal = Calendar.getInstance();            
            if(date != null){                
                cal.setTime(date);                
                // The day offset is 7*(week-1)+i-1, so for week 13 day 1 falls 84 days after the
                // timetable start and day 7 falls 90 days after; week 1 gives offsets 0 to 6.
                cal.add(Calendar.DATE, ((week.getWeekNumber()!=1)?(7*(week.getWeekNumber()-1)+i):i) - 1); //move forward                
                slotDates.put(new Integer(i), cal.getTime());
            }
            //retrieve slot by slot week and day number
            List slots = persistence.list(
                "select s from Slot s where s.posY = " + i
                + " and s.slotWeek.id = '" + week.getId() + "' order by s.posX"
            );            
            slotDays.add(slots);
        }
        
        return "apps/timetabling/display/display.vm";
    }
}
