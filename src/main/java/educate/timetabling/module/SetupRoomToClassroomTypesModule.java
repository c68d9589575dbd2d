/*
 * Offers every command of SetupRoomModule unchanged under its own module class.
 */
package educate.timetabling.module;

public class SetupRoomToClassroomTypesModule extends SetupRoomModule {
    
}
