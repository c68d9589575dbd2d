package educate.timetabling.module;

import educate.timetabling.entity.Classroom;

/**
 * A classroom spanning slots beginSlot to endSlot inclusive; 3 to 5 gives totalSlot 3. totalSlot
 * is set only here and by its setter, so changing either end later leaves it as it was.
 */
public class DClassroom {
    private int beginSlot;
    private int endSlot;
    private int totalSlot;
    private int flag = 0;
    private Classroom classroom;
    
    public DClassroom(int beginSlot, int endSlot, Classroom classroom){
        this.beginSlot = beginSlot;
        this.endSlot = endSlot;
        this.classroom = classroom;
        this.totalSlot = this.endSlot - this.beginSlot + 1; 
    }

    /**
     * @return the beginSlot
     */
    public int getBeginSlot() {
        return beginSlot;
    }

    /**
     * @param beginSlot the beginSlot to set
     */
    public void setBeginSlot(int beginSlot) {
        this.beginSlot = beginSlot;
    }

    /**
     * @return the endSlot
     */
    public int getEndSlot() {
        return endSlot;
    }

    /**
     * @param endSlot the endSlot to set
     */
    public void setEndSlot(int endSlot) {
        this.endSlot = endSlot;
    }

    /**
     * @return the totalSlot
     */
    public int getTotalSlot() {
        return totalSlot;
    }

    /**
     * @param totalSlot the totalSlot to set
     */
    public void setTotalSlot(int totalSlot) {
        this.totalSlot = totalSlot;
    }

    /**
     * @return the classroom
     */
    public Classroom getClassroom() {
        return classroom;
    }

    /**
     * @param classroom the classroom to set
     */
    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    /**
     * @return the flag
     */
    public int getFlag() {
        return flag;
    }

    /**
     * @param flag the flag to set
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }
}
