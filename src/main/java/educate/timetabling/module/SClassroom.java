/*
 * Pairs a subject with a classroom section. The pair can be held as entity objects or as plain
 * ids, codes and names. Each constructor fills its own set of fields, and the fields no
 * constructor fills stay null until a setter assigns them. Callers must therefore read the getters
 * that match the way the object was built.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;

/**
 * The entity getters and the string getters are not kept in step: setting an entity does not fill
 * the matching code, id or name.
 */
public class SClassroom {

    private Subject subject;
    private ClassroomSection section;
    private String subjectCode;
    private String sectionCode;
    private String subjectId;
    private String sectionId;
    private String subjectName;
    private String sectionName;

    /**
     * Sets only the two entity references; all six string fields stay null.
     */
    public SClassroom(Subject subject, ClassroomSection section) {
        this.subject = subject;
        this.section = section;
    }

    /**
     * Sets only the two codes; the ids, the names and both entities stay null.
     */
    public SClassroom(String subjectCode, String sectionCode) {
        this.subjectCode = subjectCode;
        this.sectionCode = sectionCode;
    }

    /**
     * Argument order is subject id, code and name, then section id, code and name; both entities
     * stay null.
     */
    public SClassroom(String subjectId, String subjectCode, String subjectName, String sectionId, String sectionCode, String sectionName) {
        this.subjectCode = subjectCode;
        this.sectionCode = sectionCode;
        this.subjectId = subjectId;
        this.sectionId = sectionId;
        this.subjectName = subjectName;
        this.sectionName = sectionName;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public ClassroomSection getSection() {
        return section;
    }

    public void setSection(ClassroomSection section) {
        this.section = section;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getSectionCode() {
        return sectionCode;
    }

    public void setSectionCode(String sectionCode) {
        this.sectionCode = sectionCode;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
}
