/*
 * Builds the data for a printable classroom schedule of one student and returns the print
 * template. doTemplate first works out the server and application base URLs from the request. It
 * then adds date, time and number formatters and a Util instance. Next it loads the Student whose
 * matricNo equals the request parameter and passes that student, with the request and persistence,
 * to ClassroomScheduleUtil.getItems for the rows the template lists.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;

import org.apache.velocity.Template;

public class ClassroomSchedulePDFModule extends VTemplate {

    private String templatePath = "apps/classroomSchedule";
    private DbPersistence persistence = new DbPersistence();

    public ClassroomSchedulePDFModule() {
    }

    public Template doTemplate() {
        setShowVM(false);

        String serverName = request.getServerName(); // hostname.com
        int port = request.getServerPort(); // 80
        if (port != 80) // No port number for default port 80
        {
            serverName += ":" + port; // hostname.com:8080
        }
        String serverUrl = request.getRequestURL().toString().substring(0, request.getRequestURL().toString().indexOf("://") + 3) + serverName;

        context.put("serverUrl", serverUrl);
        String requestUrl = request.getRequestURI();
        // The application name is the first path segment: "/app/x" loses its leading slash and is
        // cut at the next slash, giving "app". The URI must contain that second slash, or indexOf
        // returns -1 and substring throws.
        String appUrl = requestUrl.substring(1);
        appUrl = appUrl.substring(0, appUrl.indexOf("/"));
        serverUrl += "/" + appUrl;
        context.put("appUrl", serverUrl);
        context.put("today", new Date());
        context.put("dateFormat", new SimpleDateFormat("dd/MM/yyyy"));
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        context.put("numFormat", new DecimalFormat("#,###,###.00"));
        context.put("util", new Util());
        String matricNo = getParam("matricNo");
        // quotes are doubled so the value stays inside the query literal
        Student student = (Student)persistence.get("select s from Student s where s.matricNo = '" + matricNo.replace("'", "''") + "'");
        context.put("student", student);
        // Unlike the examination docket, the schedule rows are built from the request as well as
        // the student.
        List items = ClassroomScheduleUtil.getItems(request, persistence, student);
        context.put("items", items);
        return engine.getTemplate(templatePath + "/print_template.vm");
    }
}
