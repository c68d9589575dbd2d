/*
 * Schedule item for one examination sitting, carrying its date, start and end time, subject and
 * room through the ClassroomScheduleItem constructor.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Room;

import java.util.Date;

public class ExaminationDocketItem extends ClassroomScheduleItem{
    public ExaminationDocketItem(){
        
    }
    
    public ExaminationDocketItem(Date date, Date startTime, Date endTime, Subject subject, Room room){          
        super(date, startTime, endTime, subject, room);
    }
    
}
