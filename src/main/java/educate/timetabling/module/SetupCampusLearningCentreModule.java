/*
 * Portal module that links campuses to learning centres. Centres are listed by name. For a chosen
 * centre, the module shows campuses and adds or removes a campus in the centre's campus
 * collection. Each change is stored by committing after editing the loaded collection. It has no
 * preProcess and does not narrow anything to the user's campus.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.LearningCentre;
import educate.timetabling.entity.Campus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupCampusLearningCentreModule extends LebahModule{
    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/setupCampusLearningCentre";
    
    @Override
	public String start(){
        String ql = "select c from LearningCentre c " + 
                " order by c.name";
        List centres = persistence.list(ql);
        context.put("centres", centres);
        return basePath + "/start.vm";
    }
    
    @Command("listCentres")
    public String listCentres(){
        String ql = "select c from LearningCentre c " + 
                " order by c.name";
        List centres = persistence.list(ql);
        context.put("centres", centres);
        return basePath + "/listCentres.vm";
    }
    
    @Command("listCampuses")
    public String listCampuses(){        
        String centreId = getParam("centreId");
        // The selected centre goes into the context next to the campus list.
        context.put("centre", persistence.find(LearningCentre.class, centreId));
        
        String ql = "select c from Campus c " + 
                " order by c.name";
        List campuses = persistence.list(ql);
        List filteredCampus = new ArrayList();
        // Every campus is copied in name order, with no condition applied.
        for (Iterator it = campuses.iterator(); it.hasNext();){
            Campus campus = (Campus) it.next();
            filteredCampus.add(campus);
        }

        context.put("campuses", filteredCampus);
        
        return basePath + "/listCampuses.vm";
    }
    
    @Command("addCampus")
    public String addCampus(){
        String centreId = getParam("centreId");
        LearningCentre centre = persistence.find(LearningCentre.class, 
                centreId);
        
        String campusId = getParam("campusId");
        Campus campus = persistence.find(Campus.class, campusId);
        // The association is made by adding the loaded campus to the centre's collection between
        // begin and commit, with no persist call.
        persistence.begin();
        centre.getCampuses().add(campus);
        persistence.commit();
        
        // Both add and remove return the refreshed centre list rather than the campus list.
        return listCentres();
    }
    
    @Command("removeCampus")
    public String removeCampus(){
        String centreId = getParam("centreId");
        LearningCentre centre = persistence.find(LearningCentre.class, 
                centreId);
        
        String campusId = getParam("campusId");
        Campus campus = persistence.find(Campus.class, campusId);
        
        persistence.begin();
        // Removal depends on the collection finding an equal campus; when none is present, nothing
        // is removed.
        centre.getCampuses().remove(campus);
        persistence.commit();
        
        return listCentres();
    }
    
}
