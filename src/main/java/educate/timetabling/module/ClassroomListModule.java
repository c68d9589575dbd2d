package educate.timetabling.module;

/**
 * The classroom list for taking attendance; ClassroomAttendanceListModule and StudentClassroomAttendanceByTeacherModule extend it.
 */
public class ClassroomListModule extends StudentClassroomAttendanceModule {
}
