/*
 * Runs ClassroomListModule unchanged under its own module class name.
 */
package educate.timetabling.module;

public class ClassroomAttendanceListModule extends ClassroomListModule
{
	public ClassroomAttendanceListModule()
	{
	}
}
