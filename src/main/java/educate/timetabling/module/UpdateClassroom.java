/*
 * Rewrites the actual start and end times of combined classroom bookings, where one booking spans
 * several slots sharing a combineId. runUpdate finds each combineId that has a part with
 * combineSlotNo 1 and passes it to updateActualTimes. That method loads the group in combineSlotNo
 * order and builds a span from the first part's slot start to the last part's slot end, on the
 * first part's date. Groups whose first part has no subject or section, or whose classroom type is
 * an exam type, are skipped.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.SlotTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lombok.SneakyThrows;

public class UpdateClassroom {
    
     
     private static List slotTimes;
     
     /**
      * Numbers the progress lines; being static, it keeps counting across runUpdate calls.
      */
     private static int printCount = 0;
    
     public static void runUpdate(){
        
         DbPersistence db = new DbPersistence();
         
         List<String> combineIds = db.list("select c.combineId from Classroom c where c.combineSlotNo = 1 group by c.combineId");
         
         Calendar c = Calendar.getInstance();
         c.set(c.YEAR, 2015);
         c.set(c.MONTH, Calendar.JANUARY);
         c.set(c.DAY_OF_MONTH, 1);
         
         Hashtable params = new Hashtable();
         params.put("date", c.getTime());
         
         slotTimes = db.list("select t from SlotTime t order by t.posX");
         
         for(String combineId : combineIds){
             
            updateActualTimes(db, slotTimes, combineId);
             
         }
         
     }
     
     /**
      * Lets the checked ParseException from the date parsing below escape without a throws clause.
      */
     @SneakyThrows
     private static void updateActualTimes(DbPersistence db, List slotTimes, String combineId){
         
         List<Classroom> classrooms = db.list("select c from Classroom c where c.combineId = '" + combineId + "' order by c.combineSlotNo");
         Classroom classroom = classrooms.get(0);
         
         if(classroom.getSubject() == null) return;
         if(classroom.getClassroomSection() == null) return;
         
         if(classroom.getClassroomSection().getClassroomType().getExamType())return;
         
         System.out.println(printCount++ + ")" + classroom.getSubject().getCode() + " - " + classroom.getClassroomSection().getName());
         
         String datePart = new SimpleDateFormat("dd-MM-yyyy").format(classroom.getSlot().getSlotDate());
         
         Classroom lastClassroom = classrooms.get(classrooms.size() -1);
         slotTimes = SlotTimeUtil.getSlotTimes(null, db, classroom.getCampus());
         // posX is 1-based, and the campus list is expected to hold one entry per position in posX
         // order; a group spanning posX 3 to 5 takes slot 3's start time and slot 5's end time.
         SlotTime startSlot = (SlotTime) slotTimes.get(classroom.getSlot().getPosX() - 1);         
         SlotTime endSlot = (SlotTime) slotTimes.get(lastClassroom.getSlot().getPosX() - 1);
         
         String startTimePart = new SimpleDateFormat("hh:mm a").format(startSlot.getStartTime());
         
         String actualStartTimeString = datePart + " " + startTimePart;

         String endTimePart = new SimpleDateFormat("hh:mm a").format(endSlot.getEndTime());
         
         String actualEndTimeString = datePart + " " + endTimePart;
         
         
            // actual Time
            

        Date actualStartTime = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(actualStartTimeString);
        Date actualEndTime = new SimpleDateFormat("dd-MM-yyy hh:mm a").parse(actualEndTimeString);
                        
        // Only parts with combineSlotNo 1 receive the span; the other parts of the group keep
        // their current values.
        db.begin();
            
        for(Classroom c : classrooms){
                
            if(c.getCombineSlotNo() == 1){
                c.setActualStartTime(actualStartTime);
                c.setActualEndTime(actualEndTime);
            }
                
        }
            
        db.commit();
            
        
         
     }
    
}
