/*
 * Saves a Program with a bare Level straight to the database and checks that the programme setup
 * screen, opened as user program1, lists it by name.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Level;
import educate.sis.struct.entity.Program;

public class SetupProgramModuleTest {
	@Test
	public void listsProgrammes() throws Exception {
		Program program = new Program();
		program.setId("PRG1");
		program.setName("Diploma in Hoteling");
		program.setLevel(new Level());
		Portal.save(program);
		assertTrue(new Portal("program1", "admin").get("/c/educate.timetabling.module.SetupProgramModule").contains("Diploma in Hoteling"));
	}
}
