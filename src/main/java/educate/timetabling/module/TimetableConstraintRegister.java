/*
 * Builds the list of constraint checks at construction. It reads xmlDir from the "files" resource
 * bundle, parses timetable_constraints.xml there and, for each class element, creates the named
 * class through its no-argument constructor. A class that fails to load or instantiate is printed
 * and skipped. Any other failure, such as a missing bundle, a parse error or a class that is not a
 * TimetableConstraint, is printed and ends loading, keeping whatever was added so far.
 */
package educate.timetabling.module;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimetableConstraintRegister {
	
	private List constraints = new ArrayList();
	
	public TimetableConstraintRegister() {
		try {
			ResourceBundle rb = ResourceBundle.getBundle("files");
			String dir = rb.getString("xmlDir");
			// Adds the separator so that "conf" and "conf/" both resolve to
			// conf/timetable_constraints.xml.
			if (!dir.endsWith("/")){
				dir += "/";
			}
			File fXmlFile = new File(dir + "timetable_constraints.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
				
			// Normalizing merges adjacent text nodes, so each element's text content arrives as
			// one class name.
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("class");
		    			
			for (int temp = 0; temp < nList.getLength(); temp++) {
					
				Node nNode = nList.item(temp);
				String className = nNode.getTextContent();
				Object object = loadConstraint(className);
				// A class that is not a TimetableConstraint throws ClassCastException here, which
				// the outer catch handles by stopping the loop.
				TimetableConstraint tc = (TimetableConstraint)object;
				if (tc!=null){
					constraints.add(tc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the thread's context class loader. It returns null when the class is missing or cannot
	 * be instantiated or accessed, after printing which case occurred.
	 */
	private static Object loadConstraint(String className) {
		Object object = null;
		try {
			Thread thread = Thread.currentThread();
			ClassLoader cl = thread.getContextClassLoader();
			object = cl.loadClass(className).newInstance();
		} catch (InstantiationException e) {
			System.out.println("InstantiationException : "+className);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("IllegalAccessException : "+className);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			System.out.println("ClassNotFoundException : "+className);
			e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Returns the register's own list, so changes made by callers show up here.
	 */
	public List getTimetableConstraints() {
		return this.constraints;
	}
	
	public void setTimetableConstraints(List constraints) {
		this.constraints = constraints;
	}
	
	/**
	 * Constructs a register only to exercise the XML loading and its error output.
	 */
	public static void main(String[] args) {
		new TimetableConstraintRegister();
	}

}
