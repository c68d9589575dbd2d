package educate.timetabling.module;

/**
 * The classroom list for taking attendance, under the name its variants extend.
 */
public class ClassroomListModule extends StudentClassroomAttendanceModule {
}
