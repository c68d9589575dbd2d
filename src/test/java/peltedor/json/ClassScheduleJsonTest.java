/*
 * Builds one class week and reads the schedule feed of a group. With callback "show", the feed
 * comes back as a call to show(...). Only classes of the group's subject group are listed, with
 * start and end as local date and time. A callback of another form, such as "alert(1)", gives the
 * plain array.
 */
package peltedor.json;

import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.module.ClassWeek;

public class ClassScheduleJsonTest {

	@Test
	public void givesTheGroupsClassesOfAWeekAsJsonOrJsonp() throws Exception {
		// Months count from 0 in GregorianCalendar, so month 2 is March.
		Date start = new GregorianCalendar(2032, 2, 1).getTime();
		ClassWeek w = new ClassWeek("csj1", ClassWeek.session("csj1", start), 1);
		// Start plus one DAY puts this class on 2032-03-02, the day the assertions below expect.
		w.put("CSJA", 2, 2, new Date(start.getTime() + ClassWeek.DAY), w.teacher, w.room, w.subjectGroup);
		// CSJB has no subject group, so the feed must leave it out.
		w.put("CSJB", 2, 1, new Date(start.getTime() + ClassWeek.DAY), w.teacher, w.room, null);
		String url = "/s/peltedor.json.ClassScheduleJson?campus=" + w.campus.getId() + "&session=" + w.session.getId()
				+ "&week=1&group=" + w.group.getId();
		Portal p = new Portal("csj1", "student");
		String json = p.get(url + "&callback=show");
		assertTrue(json.startsWith("200\nshow([{") && json.contains("\"title\":\"CSJA, Subject CSJA\""));
		assertTrue(json.contains("\"start\":\"2032-03-02T09:00:00\"") && json.contains("\"end\":\"2032-03-02T10:00:00\""));
		assertTrue(json.contains("\"counter\":1") && !json.contains("CSJB"));
		assertTrue(p.get(url + "&callback=alert(1)").startsWith("200\n[{\""));
	}
}
