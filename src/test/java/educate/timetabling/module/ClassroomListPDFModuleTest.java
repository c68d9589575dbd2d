/*
 * Checks that the class list PDF for a campus, session and week can be narrowed by group or by
 * teacher. The text of the first page is extracted with iText and searched.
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

public class ClassroomListPDFModuleTest {

	@Test
	public void listsTheClassesOfTheGroupOrTeacherChosenInAWeek() throws Exception {
		// GregorianCalendar months start at 0, so this is 2 February 2032.
		Date start = new GregorianCalendar(2032, 1, 2).getTime();
		ClassWeek w = new ClassWeek("clpdf1", ClassWeek.session("clpdf1", start), 2);
		// Nine days after the start is 11 February. CLPA is in the week's group, while CLPB has no
		// group.
		w.put("CLPA", 3, 2, new Date(start.getTime() + 9 * ClassWeek.DAY), w.teacher, w.room, w.subjectGroup);
		w.put("CLPB", 3, 1, new Date(start.getTime() + 9 * ClassWeek.DAY), w.teacher, w.room, null);
		String url = "/c/educate.timetabling.module.ClassroomListPDFModule?campusId=" + w.campus.getId() + "&sessionId=" + w.session.getId() + "&week=2";
		Portal p = new Portal("clpdf1", "admin");
		// Runs of whitespace are collapsed so phrases broken across lines still match.
		String text = new PdfTextExtractor(new PdfReader(p.download(url + "&groupId=" + w.group.getId()))).getTextFromPage(1).replaceAll("\\s+", " ");
		assertTrue(text.contains("Classes of Campus of clpdf1, Session clpdf1") && text.contains("Group clpdf1"));
		// 09:00:00 is the start of column 2 in ClassWeek's slot times, which is where CLPA sits.
		assertTrue(text.contains("11/02/2032") && text.contains("09:00:00") && text.contains("CLPA Subject CLPA"));
		assertFalse(text.contains("CLPB"));
		// By teacher both classes appear, since w.teacher teaches each one.
		text = new PdfTextExtractor(new PdfReader(p.download(url + "&teacherId=" + w.teacher.getId()))).getTextFromPage(1);
		assertTrue(text.contains("CLPA") && text.contains("CLPB"));
	}
}
