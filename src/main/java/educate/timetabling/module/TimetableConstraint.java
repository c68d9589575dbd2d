/*
 * Base for pluggable timetable conflict checks. A caller fills the shared state for one proposed
 * placement through set: the moved classroom, the target and previous slots, subject, section,
 * room, teacher and teacher list, student groups, student size and holiday flag. It then calls
 * hasConflict and, on true, getConflictMessage. Subclasses read the protected fields and may query
 * through db and request. Instances keep this state between calls, so each check reflects the last
 * set call.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class TimetableConstraint {
	
	protected Classroom movedClassroom;
	protected Slot slot;
	protected Slot previousSlot;
	protected Subject subject;
	protected ClassroomSection classroomSection;
	protected Room room;
	protected Teacher teacher;
	protected List teachers;
	protected List studentSubjectGroups;
	protected boolean skipHolidays;
	protected int studentSize;
	
	/**
	 * Each constraint instance creates its own DbPersistence.
	 */
	protected DbPersistence db = new DbPersistence();
	
	protected HttpServletRequest request;
	
	/**
	 * Reports whether the placement held in the fields breaks this rule.
	 */
	public abstract boolean hasConflict();
	/**
	 * Text to show for a placement that hasConflict rejected.
	 */
	public abstract String getConflictMessage();
	
	/**
	 * All-in-one setter. Its parameter order differs from the field order: room comes before
	 * teacher, and studentSubjectGroups before studentSize. request and skipHolidays can only be
	 * set here, since neither has its own setter.
	 */
	public void set(HttpServletRequest request, Classroom movedClassroom, Slot slot, Slot previousSlot, Subject subject, ClassroomSection classroomSection, Room room, Teacher teacher, List teachers, List studentSubjectGroups, int studentSize, boolean skipHolidays) {
		this.request = request;
		this.movedClassroom = movedClassroom;
		this.slot = slot;
		this.previousSlot = previousSlot;
		this.subject = subject;
		this.classroomSection = classroomSection;
		this.teacher = teacher;
		this.teachers = teachers;
		this.room = room;
		this.studentSize = studentSize;
		this.skipHolidays = skipHolidays;		
		this.studentSubjectGroups = studentSubjectGroups;
	}

	/**
	 * The overload without a request leaves request null for the subclass.
	 */
	public void set(Classroom movedClassroom, Slot slot, Slot previousSlot, Subject subject, ClassroomSection classroomSection, Room room, Teacher teacher, List teachers, List studentSubjectGroups, int studentSize, boolean skipHolidays) {
		set(null, movedClassroom, slot, previousSlot, subject, classroomSection, room, teacher, teachers, studentSubjectGroups, studentSize, skipHolidays);
	}

	public Classroom getMovedClassroom() {
		return movedClassroom;
	}

	public void setMovedClassroom(Classroom movedClassroom) {
		this.movedClassroom = movedClassroom;
	}

	public Slot getSlot() {
		return slot;
	}

	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	public Slot getPreviousSlot() {
		return previousSlot;
	}

	public void setPreviousSlot(Slot previousSlot) {
		this.previousSlot = previousSlot;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public ClassroomSection getClassroomSection() {
		return classroomSection;
	}

	public void setClassroomSection(ClassroomSection classroomSection) {
		this.classroomSection = classroomSection;
	}

	public Room getRoom() {
		return room;
	}

	public void setRoom(Room room) {
		this.room = room;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
	}

	public List getTeachers() {
		return teachers;
	}

	public void setTeachers(List teachers) {
		this.teachers = teachers;
	}

	public int getStudentSize() {
		return studentSize;
	}

	public void setStudentSize(int studentSize) {
		this.studentSize = studentSize;
	}

	public List getStudentSubjectGroups() {
		return studentSubjectGroups;
	}

	public void setStudentSubjectGroups(List studentSubjectGroups) {
		this.studentSubjectGroups = studentSubjectGroups;
	}

}
