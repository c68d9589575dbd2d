/*
 * Portal module whose start page is the menu.vm template.
 */
package educate.timetabling.module;

import lebah.portal.action.LebahModule;

public class Menu extends LebahModule{
    
    public String start(){
        return "menu.vm";
    }
}
