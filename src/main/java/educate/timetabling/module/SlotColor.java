/*
 * Produces random "#rrggbb" colour strings. The first getInstance call also builds one shared map
 * that gives every subject and classroom-section pair its own random colour. The private
 * constructor fills that map from the database. The boolean constructor leaves the map empty and
 * touches no database, for callers that only want colour strings.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SlotColor {
	/**
	 * Keys are "subjectId-sectionId"; values are hex colour strings.
	 */
	private Map colorMap = new HashMap();
	private String[] hexColors = {
			"#FFCCFF", "#FF99FF", "#FF66FF", "#CC99CC", "#CC66CC", "#CC00CC", "#996699", 
			"#CCFFFF", "#99FFFF", "#3FA3EA", "#99CCCC", "#66CCCC", "#669999", "#339999", 
			"#CCFFCC", "#99FF99", "#00FF00", "#99CC99", "#66CC66", "#00CC00", "#669966", 
			"#FFFFCC", "#FFFF99", "#FFFF66", "#FFFF00", "#CCCC66", "#999900", "#CCCC00", 
			"#FFCCCC", "#FF9999", "#FF6666", "#CC9999", "#CC6666", "#CC3333", "#CC0000"
	};
	
	private static SlotColor instance = null;
	
	private SlotColor() {
		 createColorMap();
	}
	
	public SlotColor(boolean ndu) {
	}

	/**
	 * Lazily created: the first call runs both database queries, and later calls reuse the same
	 * map.
	 */
	public static SlotColor getInstance() {
		if(instance == null) {
			instance = new SlotColor();
		}
		return instance;
	}
	
	public void createColorMap() {
		DbPersistence persistence = new DbPersistence();
		
		List<Subject> subjects = persistence.list("select s from Subject s order by s.code");
		List<ClassroomSection> sections = persistence.list("select s from ClassroomSection s");
		
		// One entry per subject-section pair, so 40 subjects and 10 sections give 400 entries,
		// each with an independent random colour.
		for (Subject subject : subjects) {
			for (ClassroomSection classroomSection : sections) {
				colorMap.put(subject.getId() + "-" + classroomSection.getId(), getHexColor());
			}
		}
	}
	
	public Map getColorMap() {
		return colorMap;
	}
	
	public static String getColor() {
		Random random = new Random();
		float hue = random.nextFloat();
		return getHexColor(hue);
	}
	
	public static String getHexColor() {
		Random random = new Random();
		float hue = random.nextFloat();
		return getHexColor(hue);
	}
	
	/**
	 * The returned string is built from r, g and b only. Each channel is drawn from 0 to 255 and
	 * written as two lowercase hex digits, so r=255, g=16, b=0 gives "#ff1000".
	 */
	public static String getHexColor(float hue) {
		int r = (int)(Math.random() * 256);
        int g = (int)(Math.random() * 256);
        int b = (int)(Math.random() * 256);
        
        Color c = new Color(r, g, b);

		Random random = new Random();
		float saturation = 0.9f;
		float luminance = 1.0f;
		Color color = Color.getHSBColor(hue, saturation, luminance);
		
		return String.format("#%02x%02x%02x", r, g, b);
	}
}
