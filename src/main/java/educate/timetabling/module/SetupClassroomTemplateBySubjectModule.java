/*
 * Classroom template setup narrowed to one subject taken from the subjectId parameter. preProcess
 * sets subjectSelected before the parent's preProcess runs. start lists that subject's templates
 * and all sections, or clears subject and classrooms from the context when no subject is found.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Subject;

import java.util.List;

public class SetupClassroomTemplateBySubjectModule extends SetupClassroomTemplateModule {
	
	@Override
	public void preProcess() {
		this.subjectSelected = true;
		super.preProcess();
	}
	
	@Override
	public String start() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		if ( subject != null ) {
			listClassroomTemplates( subject );
			
			List classroomSections = 
				db.list("select c from ClassroomSection c order by c.classroomType.sequence, c.sequence");
			context.put("classroomSections", classroomSections);
			
		} else {
			context.remove("subject");
			context.remove("classrooms");
		}
		
		return path + "/start_classroom.vm";
	}
}
