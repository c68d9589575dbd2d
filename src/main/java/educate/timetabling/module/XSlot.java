package educate.timetabling.module;

import educate.timetabling.entity.SlotClassroom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A cell of the timetable grid, at column posX of row posY, with the classes placed in it.
 */
public class XSlot {
	/**
	 * The id and the slot date stay null until set.
	 */
	private int posX;
	private int posY;
	private String id;
	private Date slotDate;
	private Collection<SlotClassroom> slotClassrooms = new ArrayList<SlotClassroom>();

	public XSlot(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getSlotDate() {
		return slotDate;
	}

	public void setSlotDate(Date slotDate) {
		this.slotDate = slotDate;
	}

	/**
	 * Returns the live collection. Callers fill the cell by adding to it.
	 */
	public Collection<SlotClassroom> getSlotClassrooms() {
		return slotClassrooms;
	}
}
