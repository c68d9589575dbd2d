/*
 * Portal module that shows the examination docket of one student, found by matric number.
 * preProcess puts date and time formats and a studentMode flag in the context.
 * getExaminationDocket takes the matric number from the request unless a student id has been set,
 * in which case that id is used. Both commands hand the found Student, or null, to
 * ExaminationDocketUtil for the items.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ExaminationDocketModule extends LebahModule {

    private DbPersistence persistence;
    private String modulePath = "apps/examinationDocket";
    /**
     * Empty means staff mode; a subclass sets it before preProcess runs, which turns studentMode
     * on.
     */
    private String studentId = "";

    public ExaminationDocketModule() {
        persistence = new DbPersistence();
    }
    
    public void setStudentId(String studentId) { 
        this.studentId = studentId;
    }
    
    public void preProcess(){
        context.put("dateFormat", new SimpleDateFormat("dd/MM/yyyy"));
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        context.put("studentMode", !"".equals(studentId));
    }

    public String start() {
        return modulePath + "/start.vm";
    }

    @Command("getExaminationDocket")
    public String getExaminationDocket() {
        //a signed-in student sees only own docket
        String matricNo = "".equals(studentId) ? getParam("matricNo") : studentId;
        Hashtable params = new Hashtable();
        params.put("matricNo", String.valueOf(matricNo));
        List students = persistence.list("select s from Student s where s.matricNo = :matricNo", params);
        // When no student matches, null goes into the context and the util also returns null for
        // the items.
        Student student = students.isEmpty() ? null : (Student) students.get(0);
        context.put("student", student);
        List items = ExaminationDocketUtil.getExaminationDocketItems(persistence, student);
        context.put("items", items);
        return modulePath + "/examinationDocket.vm";
    }
    
    /**
     * Uses only the set studentId and never a request parameter.
     */
    @Command("getStudentExaminationDocket")
    public String getStudentExaminationDocket() {
        Hashtable params = new Hashtable();
        params.put("matricNo", String.valueOf(studentId));
        List students = persistence.list("select s from Student s where s.matricNo = :matricNo", params);
        Student student = students.isEmpty() ? null : (Student) students.get(0);
        context.put("student", student);
        List items = ExaminationDocketUtil.getExaminationDocketItems(persistence, student);
        context.put("items", items);
        return modulePath + "/examinationDocket.vm";
    }
}
