/*
 * Stand-in for the portal framework's page base class, written from how the project's modules use it.
 * The portal servlet (lebah.portal.PortalServlet) keeps one instance per HTTP session, sets the request
 * and the engine before each call, and merges the Template that doTemplate() returns with the context.
 */
package lebah.portal.velocity;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public abstract class VTemplate {
	protected VelocityContext context = new VelocityContext();
	protected HttpServletRequest request;
	protected VelocityEngine engine;

	public abstract Template doTemplate() throws Exception;

	/** Called by the portal before each request. */
	public void setEnvironment(VelocityEngine engine, HttpServletRequest request) {
		this.engine = engine;
		this.request = request;
	}

	public VelocityContext getContext() {
		return context;
	}

	/** The portal's page decoration is not part of this stand-in: every template is the whole page. */
	public void setShowVM(boolean showVM) {
	}

	/** A request parameter, "" when the request does not carry it. */
	public String getParam(String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}
}
