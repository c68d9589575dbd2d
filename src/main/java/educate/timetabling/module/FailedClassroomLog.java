/*
 * Plain holder pairing a classroom template and a slot with a failure message, a sequence number
 * and a flag, each readable and replaceable through its getter and setter.
 */
package educate.timetabling.module;

import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.Slot;

public class FailedClassroomLog {
    private ClassroomTemplate classroomTemplate;
    private Slot slot;
    private String failedMessage;
    private int sequence;
    /**
     * The constructor does not set the flag, so it starts at 0 until setFlag is called.
     */
    private int flag;

    public FailedClassroomLog(ClassroomTemplate ct, Slot slot, String failedMessage, int sequence) {
        this.classroomTemplate = ct;
        this.slot = slot;
        this.failedMessage = failedMessage;
        this.sequence = sequence;
    }

    public ClassroomTemplate getClassroomTemplate() {
        return classroomTemplate;
    }

    public void setClassroomTemplate(ClassroomTemplate classroomTemplate) {
        this.classroomTemplate = classroomTemplate;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public Slot getSlot() {
        return slot;
    }

    public void setSlot(Slot slot) {
        this.slot = slot;
    }
}
