/*
 * Prints a dated listing of every classroom in one timetable session's slots, ordered by week, day
 * and column. Each line shows the calendar date, computed from the timetable session's start plus
 * week and day offsets. It then shows the offset, week, posY, posX, subject code and section code.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.TimetableSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TestTimetabling {
	
	private DbPersistence db = new DbPersistence();
	private String sessionId = "1232073136317";
	
	public static void main(String[] args) {
		TestTimetabling test = new TestTimetabling();
		String sessionId = test.sessionId;
		TimetableSession tSession = (TimetableSession)test.db.get("select t from TimetableSession t where t.session.id = '" + sessionId + "'");
		Date sessionStart = tSession.getStartDate();
		
		Calendar gc = Calendar.getInstance();
		gc.setTime(sessionStart);
		
		String query = "select c from Slot s join s.classrooms c where s.slotWeek.session.id = '" + sessionId + "' order by s.slotWeek.weekNumber, s.posY, s.posX";
		List classrooms = test.db.list(query);
		SimpleDateFormat din = new SimpleDateFormat("dd/MM/yyyy");
		for (Iterator iter=classrooms.iterator(); iter.hasNext();){
			Classroom classroom = (Classroom)iter.next();
			// A fresh Calendar copies the start each time, so adding days never moves gc.
			Calendar gStart = Calendar.getInstance();
			gStart.setTime(gc.getTime());
			// The offset in days is (week - 1) × 7 + posY - 1. For week 1 this reduces to posY -
			// 1. Week 3 with posY 2 gives 14 + 1 = 15 days after the start.
			int diff = 0;
			if (classroom.getSlot().getSlotWeek().getWeekNumber()==1){
				diff = classroom.getSlot().getPosY() - 1;
			} else {
				diff = ((classroom.getSlot().getSlotWeek().getWeekNumber()-1)*7)+classroom.getSlot().getPosY() - 1;
			}
			gStart.add(Calendar.DATE, diff);
			System.out.print(din.format(gStart.getTime()) + " ");
			System.out.println(diff+")"+classroom.getSlot().getSlotWeek().getWeekNumber()+" :"+classroom.getSlot().getPosY()+"-"+classroom.getSlot().getPosX()+" "+classroom.getSubject().getCode()+"-"+classroom.getClassroomSection().getCode());
		}
	}

}
