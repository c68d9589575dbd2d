/*
 * Maintains the ClassroomSection list: it adds a section at the next sequence number, edits its
 * code, name or classroom type one field at a time, reorders all sections, and deletes a section
 * that no ClassroomTemplate refers to. The single-field updates return empty.vm. Add, reorder and
 * delete reload both the ordered sections and the ordered classroom types and return the list
 * view. Every write is wrapped in begin/commit on the shared dbPersistence.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomSectionModule extends LebahModule {
	/**
	 * Ends with a slash, so template names are appended directly.
	 */
	private String basePath = "apps/timetabling/classroomSection/";
	private DbPersistence dbPersistence = new DbPersistence();
	
	public String start() {
		List classroomSections = 
			dbPersistence.list("select r from ClassroomSection r order by r.sequence");
		context.put("classroomSections", classroomSections);
		
		List classroomTypes =
			dbPersistence.list("select c from ClassroomType c order by c.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "start.vm";
	}
	
	@Command("addClassroomSection")
	public String addClassroomSection() {
		// The new section goes last as MAX(sequence) plus one, e.g. existing sequences 1 to 4 give
		// 5; with no sections MAX is null and the value stays 1.
		int sequence = 1;
		Integer i = (Integer) dbPersistence.get("select MAX(r.sequence) from ClassroomSection r");	
		if ( i != null ) {
			sequence = i.intValue();
			sequence++;
		}
		
		String code = getParam("classroomSection_code");
		String name = getParam("classroomSection_name");
		
		String classroomTypeId = getParam("classroomTypeId");
		ClassroomType classroomType = dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		dbPersistence.begin();
		
		ClassroomSection classroomSection = new ClassroomSection();
		classroomSection.setCode(code);
		classroomSection.setName(name);
		classroomSection.setClassroomType(classroomType);
		classroomSection.setSequence(sequence);
		
		dbPersistence.persist(classroomSection);
		
		dbPersistence.commit();
		
		List classroomSections = 
			dbPersistence.list("select r from ClassroomSection r order by r.sequence");
		context.put("classroomSections", classroomSections);
		
		List classroomTypes =
			dbPersistence.list("select c from ClassroomType c order by c.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomSection_list.vm";
	}
	
	@Command("updateCode")
	public String updateCode() {
		String classroomSectionId = getParam("classroomSectionId");
		// Form fields are named per row with the id as suffix, e.g. id 7 reads parameter "code_7",
		// so one page can hold inputs for many sections.
		String code = getParam("code_" + classroomSectionId);
		
		dbPersistence.begin();
		
		ClassroomSection classroomSection = 
			dbPersistence.find(ClassroomSection.class, classroomSectionId);
		
		classroomSection.setCode(code);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updateName")
	public String updateName() {
		String classroomSectionId = getParam("classroomSectionId");
		String name = getParam("name_" + classroomSectionId);
		
		dbPersistence.begin();
		
		ClassroomSection classroomSection = 
			dbPersistence.find(ClassroomSection.class, classroomSectionId);
		
			classroomSection.setName(name);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updateClassroomType")
	public String updateClassroomTypeId() {
		String classroomSectionId =  getParam("classroomSectionId");
		
		String classroomTypeId = getParam("classroomTypeId_" + classroomSectionId);	
		
		// The type is looked up before the transaction begins; only the section change falls
		// inside it.
		ClassroomType classroomType =
			dbPersistence.find(ClassroomType.class, classroomTypeId);
		
		dbPersistence.begin();
		
		ClassroomSection classroomSection = 
			dbPersistence.find(ClassroomSection.class, classroomSectionId);
		
		classroomSection.setClassroomType(classroomType);
		
		dbPersistence.commit();
		
		return basePath + "empty.vm";
	}
	
	@Command("updateSequence")
	public String updateSequence() {
		// ids arrives in the new display order and each position gets 1, 2, 3 and so on, e.g. ids
		// [c, a, b] gives c=1, a=2, b=3. Each id is committed in its own transaction, so an error
		// partway leaves the earlier ids already renumbered.
		String[] ids =  request.getParameterValues("ids");
		
		int sequence = 0;
		for ( String id : ids ) {
			sequence++;
			
			ClassroomSection classroomSection =
				dbPersistence.find(ClassroomSection.class, id);
			
			dbPersistence.begin();
			
			classroomSection.setSequence(sequence);
			
			dbPersistence.commit();
		}
		
		List classroomSections = 
			dbPersistence.list("select r from ClassroomSection r order by r.sequence");
		context.put("classroomSections", classroomSections);
		
		List classroomTypes =
			dbPersistence.list("select c from ClassroomType c order by c.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomSection_list.vm";
	}
	
	@Command("delete")
	public String delete(){
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = 
			dbPersistence.find(ClassroomSection.class, classroomSectionId);
		
		// Counts the ClassroomTemplate rows whose section is this one; any such use keeps the
		// section from being removed.
		Long count = (Long) dbPersistence.get("select count(ct) from ClassroomTemplate ct where ct.section.id = '"+classroomSection.getId()+"'");
		
		// count is unboxed for the compare. When it is not zero the section stays and only a
		// console line is printed; the list is reloaded either way.
		if(count==0){
			dbPersistence.begin();
				dbPersistence.remove(classroomSection);
			dbPersistence.commit();
		}else{
			//cant delete
			System.out.println("Can't delete classroom.");
		}
		
		// Read after the delete attempt, so the view shows whether the row is gone.
		List classroomSections = 
			dbPersistence.list("select r from ClassroomSection r order by r.sequence");
		context.put("classroomSections", classroomSections);
		
		List classroomTypes =
			dbPersistence.list("select c from ClassroomType c order by c.sequence");
		context.put("classroomTypes", classroomTypes);
		
		return basePath + "classroomSection_list.vm";
	}
}
