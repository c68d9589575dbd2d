/*
 * Stand-alone program that rebuilds each Slot's SlotClassroom entries from the slot's classroom
 * list. For every slot that has classrooms, it removes the old entries, replaces the list and adds
 * one SlotClassroom per classroom, numbered from 1 in list order. All of this happens in one
 * transaction per slot. Slots without classrooms are skipped and keep whatever entries they had.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateSlotClassroom {
    public static void main(String[] args){
        DbPersistence db = new DbPersistence();
        List list = db.list("select s from Slot s");
        for(Iterator i=list.iterator();i.hasNext();){
            Slot slot = (Slot)i.next();
            if(slot.getClassrooms().size()>0){
                System.out.println(slot.getId());
                List<Classroom> classrooms = slot.getClassrooms();
                int count=0;
                db.begin();
                for(Iterator j=slot.getSlotClassrooms().iterator();j.hasNext();){
                    SlotClassroom sc = (SlotClassroom)j.next();
                    db.remove(sc);
                }
                
                // The removed entries are also dropped from the slot's own list before the new
                // ones are added, so the slot holds no references to deleted rows.
                slot.setSlotClassrooms(new ArrayList<SlotClassroom>());
                
                for(Iterator j=classrooms.iterator();j.hasNext();){
                    Classroom c = (Classroom)j.next();
                    System.out.println(c.getSubject().getCode());
                    count++;
                    SlotClassroom sc = new SlotClassroom();
                    sc.setClassroom(c);
                    sc.setSequence(count);
                    slot.addSlotClassroom(sc);
                }
                db.commit();
            }
        }
    }
}
