/*
 * A JPA entity for one period of a state's day: column posX, its start and end times, and which
 * weekdays are blocked. A day is blocked for every study mode by its boolean field, or for a
 * single mode by a "Day:<id>" entry in studyModeBlocks. Each getBlockedX(studyMode) checks both;
 * each setBlockedX(studyMode, ...) touches only the set. The display methods format the times for
 * screens.
 */
package educate.timetabling.entity;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.StudyMode;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SlotTime {
	@Id
	private String id;
	@ManyToOne
	private State state;
	private int posX;
	private Time startTime;
	private Time endTime;
	private boolean blockedMonday;
	private boolean blockedTuesday;
	private boolean blockedWednesday;
	private boolean blockedThursday;
	private boolean blockedFriday;
	private boolean blockedSaturday;
	private boolean blockedSunday;
	/** The days blocked for one study mode only, as "Monday:<study mode id>". */
	@ElementCollection
	private Set<String> studyModeBlocks = new HashSet<String>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	/** Whether the day is blocked for every study mode, or for this one. */
	public boolean getBlockedMonday(StudyMode studyMode) {
		// && binds tighter than ||, so this reads blockedMonday || (mode not null and entry
		// present); a null mode checks only the day-wide flag. Example: blockedMonday false, mode
		// id "FT", set holding "Monday:FT" gives true.
		return blockedMonday || studyMode != null && studyModeBlocks.contains("Monday:" + studyMode.getId());
	}

	/**
	 * Changes only the per-mode entry, never blockedMonday, so a day blocked for every mode stays
	 * blocked whatever this sets.
	 */
	public void setBlockedMonday(StudyMode studyMode, boolean blocked) {
		setBlocked("Monday", studyMode, blocked);
	}

	public boolean getBlockedTuesday(StudyMode studyMode) {
		return blockedTuesday || studyMode != null && studyModeBlocks.contains("Tuesday:" + studyMode.getId());
	}

	public void setBlockedTuesday(StudyMode studyMode, boolean blocked) {
		setBlocked("Tuesday", studyMode, blocked);
	}

	public boolean getBlockedWednesday(StudyMode studyMode) {
		return blockedWednesday || studyMode != null && studyModeBlocks.contains("Wednesday:" + studyMode.getId());
	}

	public void setBlockedWednesday(StudyMode studyMode, boolean blocked) {
		setBlocked("Wednesday", studyMode, blocked);
	}

	public boolean getBlockedThursday(StudyMode studyMode) {
		return blockedThursday || studyMode != null && studyModeBlocks.contains("Thursday:" + studyMode.getId());
	}

	public void setBlockedThursday(StudyMode studyMode, boolean blocked) {
		setBlocked("Thursday", studyMode, blocked);
	}

	public boolean getBlockedFriday(StudyMode studyMode) {
		return blockedFriday || studyMode != null && studyModeBlocks.contains("Friday:" + studyMode.getId());
	}

	public void setBlockedFriday(StudyMode studyMode, boolean blocked) {
		setBlocked("Friday", studyMode, blocked);
	}

	public boolean getBlockedSaturday(StudyMode studyMode) {
		return blockedSaturday || studyMode != null && studyModeBlocks.contains("Saturday:" + studyMode.getId());
	}

	public void setBlockedSaturday(StudyMode studyMode, boolean blocked) {
		setBlocked("Saturday", studyMode, blocked);
	}

	public boolean getBlockedSunday(StudyMode studyMode) {
		return blockedSunday || studyMode != null && studyModeBlocks.contains("Sunday:" + studyMode.getId());
	}

	public void setBlockedSunday(StudyMode studyMode, boolean blocked) {
		setBlocked("Sunday", studyMode, blocked);
	}

	/**
	 * The study mode must not be null, since its id is read; removing an entry that is absent
	 * changes nothing, and adding one twice keeps one, as the field is a set.
	 */
	private void setBlocked(String day, StudyMode studyMode, boolean blocked) {
		if (blocked) {
			studyModeBlocks.add(day + ":" + studyMode.getId());
		} else {
			studyModeBlocks.remove(day + ":" + studyMode.getId());
		}
	}

	public String getDisplayHourStart() {
		// A new SimpleDateFormat on each call, in the default time zone; "HH" is the 24-hour hour,
		// so 14:30 gives "14".
		return new SimpleDateFormat("HH").format(startTime);
	}

	public String getDisplayMinuteStart() {
		// "mm" is the minute, so 14:05 gives "05".
		return new SimpleDateFormat("mm").format(startTime);
	}

	public String getDisplayHourEnd() {
		return new SimpleDateFormat("HH").format(endTime);
	}

	public String getDisplayMinuteEnd() {
		return new SimpleDateFormat("mm").format(endTime);
	}

	/** e.g. "08:00 AM - 09:00 AM" */
	public String getLabel() {
		// "hh" is the 12-hour hour and "a" the AM/PM marker, so 13:00 to 14:30 reads "01:00 PM -
		// 02:30 PM".
		SimpleDateFormat f = new SimpleDateFormat("hh:mm a");
		return f.format(startTime) + " - " + f.format(endTime);
	}

	public int getLengthInMinutes() {
		// Millisecond difference divided by 60000 and cut toward zero: 08:00 to 09:30 is 5,400,000
		// ms, giving 90; an end before the start gives a negative length.
		return (int) ((endTime.getTime() - startTime.getTime()) / 60000);
	}
}
