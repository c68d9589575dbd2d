/*
 * Declares an empty class with no fields or methods.
 */
package educate.timetabling.module;

public class SetupActivitySessionModule2 {
	
}
