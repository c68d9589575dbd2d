/*
 * Ties the shared ApplicationService to the web application's lifecycle. Context start starts the
 * service. Context shutdown stops it and then discards the singleton, so a later start builds a
 * fresh instance. The attribute-change callbacks do nothing.
 */
package educate.timetabling.module;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ApplicationListener implements ServletContextListener,ServletContextAttributeListener{
     
    //Run this before web application is started
    public void contextInitialized(ServletContextEvent event) {
         System.out.println("Application Listener Begin...");
         ApplicationService appservice = ApplicationService.getInstance();
         appservice.start();
    }
 
      //Run this before web application is stopped
    public void contextDestroyed(ServletContextEvent event) {
    	System.out.println("Application Listener End...");
    	ApplicationService appservice = ApplicationService.getInstance();
    	// stop has to run before destroy, because destroy drops the only reference through which
    	// the pool can be shut down.
    	appservice.stop();
    	appservice.destroy();
    }
     
    public void attributeAdded(ServletContextAttributeEvent attr) {}
    public void attributeRemoved(ServletContextAttributeEvent attr) {}
    public void attributeReplaced(ServletContextAttributeEvent attr) {}

}
