/*
 * Stand-in for the portal framework's ajax module: the module reads the "command" parameter itself in
 * doAction() and returns the template (a whole page or a fragment) that the portal merges.
 */
package lebah.portal.action;

import lebah.portal.velocity.VTemplate;

import org.apache.velocity.Template;

public abstract class AjaxModule extends VTemplate {

	public abstract String doAction();

	@Override
	public Template doTemplate() throws Exception {
		return engine.getTemplate(doAction());
	}
}
