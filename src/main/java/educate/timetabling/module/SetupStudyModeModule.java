/*
 * Lists, adds and edits study modes. Adding a mode re-renders the list, ordered by name. Editing
 * updates one mode's code and name and returns an empty template, so the list is not refreshed.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.StudyMode;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupStudyModeModule extends LebahModule {
    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/timetabling2/setupStudyModes";

    public String start() {
        // Any failure while listing is printed, and start.vm is still returned.
        try {
            listStudyModes();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return basePath + "/start.vm";
    }

    @Command("listStudyModes")
    public String listStudyModes() {
        List studyModes = persistence.list("select s from StudyMode s order by s.name");
        context.put("studyModes", studyModes);
        return basePath + "/listStudyModes.vm";
    }

    @Command("addStudyMode")
    public String addStudyMode() {

        String code = getParam("code");
        String name = getParam("name");

        // No id is assigned here, unlike slot times, which get one from UniqueID.
        StudyMode studyMode = new StudyMode();
        studyMode.setCode(code);
        studyMode.setName(name);

        persistence.begin();
        persistence.persist(studyMode);
        persistence.commit();

        return listStudyModes();
    }

    @Command("updateStudyMode")
    public String updateCode() {

        String studyModeId = getParam("studyModeId");

        StudyMode studyMode = persistence.find(StudyMode.class, studyModeId);


        // Field names carry the mode id as a suffix, so each row of the list can be edited on its
        // own.
        String code = getParam("code_" + studyModeId);
        String name = getParam("name_" + studyModeId);

        persistence.begin();
        studyMode.setCode(code);
        studyMode.setName(name);
        persistence.commit();

        return basePath + "/empty.vm";
    }
}
