/*
 * Web commands for maintaining AcademicActivityType records by name. Listing puts every record,
 * sorted by name, into the view context under academicActivityTypes. Adding persists a new record
 * and then re-runs the list. Renaming looks the record up by id and returns only the update view,
 * without re-listing.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.AcademicActivityType;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupAcademicActivityTypeModule extends LebahModule {

    private DbPersistence persistence = new DbPersistence();
    private String viewBasePath = "apps/setupAcademicActivityType";

    @Override
    public String start() {
        try {
            // Exceptions while listing are printed and ignored, so the start view still renders.
            listAcademicActivityTypes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewBasePath + "/start.vm";
    }

    @Command("listAcademicActivityTypes")
    public String listAcademicActivityTypes() {
        List<AcademicActivityType> objects = persistence.list("select a from AcademicActivityType a order by a.name");

        context.put("academicActivityTypes", objects);
        return viewBasePath + "/academicActivityTypeList.vm";
    }

    @Command("addAcademicActivityType")
    public String addAcademicActivityType() {
        AcademicActivityType aat = new AcademicActivityType();

        aat.setName(getParam("name"));
        persistence.begin();
        persistence.persist(aat);
        persistence.commit();

        return listAcademicActivityTypes();
    }

    @Command("updateName")
    public String updateName() {
        String actId = getParam("academicActivityTypeId");
        AcademicActivityType aat = persistence.find(AcademicActivityType.class, actId);
        // The new name comes from a parameter keyed by the id. For example, id 7 reads name_7,
        // which lets one page carry a name field for each row.
        aat.setName(getParam("name_" + actId));
        persistence.begin();
        persistence.commit();

        return viewBasePath + "/update.vm";
    }
}
