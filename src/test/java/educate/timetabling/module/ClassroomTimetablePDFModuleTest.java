/*
 * Checks that the week timetable PDF for a chosen teacher prints the classes that teacher takes,
 * whether as the class's own teacher or as an extra class teacher. It also checks that another
 * teacher's class on the next day is left out. It builds week 1 with the ClassWeek helper,
 * downloads the PDF through an admin Portal and reads page one back as text.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import educate.Portal;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.ClassTeacher;

public class ClassroomTimetablePDFModuleTest {

	@Test
	public void printsTheWeekOfTheTeacherChosenAsMainOrClassTeacher() throws Exception {
		// GregorianCalendar months start at zero, so this is 5 January 2032; the heading check
		// below expects the seven days 2032-01-05 to 2032-01-11.
		Date start = new GregorianCalendar(2032, 0, 5).getTime();
		ClassWeek w = new ClassWeek("ctpdf1", ClassWeek.session("ctpdf1", start), 1);
		Teacher other = new Teacher();
		Portal.save(other);
		w.put("CTPA", 1, 1, start, w.teacher, w.room, null);
		ClassTeacher shared = new ClassTeacher();
		shared.setTeacher(w.teacher);
		// CTPB is put under the other teacher, but its ClassTeacher row names the chosen teacher,
		// so it must still be printed.
		w.put("CTPB", 1, 2, start, other, w.room, null, shared);
		w.put("CTPC", 2, 1, new Date(start.getTime() + ClassWeek.DAY), other, w.room, null);
		byte[] pdf = new Portal("ctpdf1", "admin").download("/c/educate.timetabling.module.ClassroomTimetablePDFModule?campusId="
				+ w.campus.getId() + "&sessionId=" + w.session.getId() + "&week=1&teacherId=" + w.teacher.getId());
		// Runs of whitespace, line breaks included, are folded to one space, so the checks don't
		// depend on how the PDF breaks its lines.
		String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).replaceAll("\\s+", " ");
		assertTrue(text.contains("Timetable of Campus of ctpdf1") && text.contains("2032-01-05 - 2032-01-11"));
		assertTrue(text.contains("CTPA") && text.contains("CTPB"));
		assertFalse(text.contains("CTPC"));
	}
}
