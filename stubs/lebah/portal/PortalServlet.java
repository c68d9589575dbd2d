/*
 * Stand-in for the portal that hosts the project's modules; it plays only what the modules need of it.
 *   /c/<module class name>?command=...  runs a module (one instance per HTTP session) and sends the merged
 *                                       template: as a PDF when the template lies in a pdf folder, else HTML
 *   /s/<IServlet class name>            calls doService
 *   /login                              a plain sign-in: sets _portal_login and _portal_role
 *   /                                   the home module (init-param "home")
 * Modules under /c/ and servlets under /s/ need a signed-in user.
 */
package lebah.portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lebah.portal.db.User;
import lebah.portal.db.UserData;
import lebah.portal.velocity.VTemplate;
import lebah.servlets.IServlet;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.app.VelocityEngine;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PortalServlet extends HttpServlet {
	private VelocityEngine engine;

	@Override
	public void init() throws ServletException {
		Properties p = new Properties();
		p.setProperty("file.resource.loader.path", getServletContext().getRealPath(getInitParameter("templates")));
		p.setProperty("input.encoding", "UTF-8");
		p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		engine = new VelocityEngine();
		try {
			engine.init(p);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		HttpSession session = request.getSession();
		if (path.equals("/login")) {
			login(request, response);
		} else if (path.equals("/")) {
			runModule(getInitParameter("home"), request, response);
		} else if (session.getAttribute("_portal_login") == null) {
			response.sendRedirect(request.getContextPath() + "/login");
		} else if (path.startsWith("/c/")) {
			runModule(path.substring(3), request, response);
		} else if (path.startsWith("/s/")) {
			((IServlet) instance(path.substring(3), session)).doService(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String login = request.getParameter("login");
		if (login == null || login.trim().isEmpty()) {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().print("<html><body><h1>Sign in</h1><form method=\"post\" action=\"login\">"
					+ "Login id <input name=\"login\"> Role <input name=\"role\"> <input type=\"submit\" value=\"Sign in\">"
					+ "</form></body></html>");
			return;
		}
		User user = UserData.getUser(login.trim());
		String role = user != null ? user.getRole() : request.getParameter("role");
		HttpSession session = request.getSession();
		session.setAttribute("_portal_login", login.trim());
		session.setAttribute("_portal_role", role == null ? "" : role);
		response.sendRedirect(request.getContextPath() + "/");
	}

	private void runModule(String className, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		VTemplate module = (VTemplate) instance(className, request.getSession());
		StringWriter page = new StringWriter();
		Template template;
		boolean isPdf;
		synchronized (module) {
			module.setEnvironment(engine, request);
			try {
				template = module.doTemplate();
				isPdf = template.getName().matches("(.*/)?pdf\\d*/[^/]*");
				VelocityContext context = new VelocityContext(module.getContext());
				if (isPdf) {
					// the PDF page is XHTML: the values printed into it are escaped as XML text
					EventCartridge escape = new EventCartridge();
					escape.addEventHandler((ReferenceInsertionEventHandler) (reference, value) -> value == null ? null
							: value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					escape.attachToContext(context);
				}
				template.merge(context, page);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		if (isPdf) {
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			ITextRenderer renderer = new ITextRenderer();
			renderer.setDocumentFromString(page.toString(), request.getRequestURL().toString());
			renderer.layout();
			renderer.createPDF(pdf);
			response.setContentType("application/pdf");
			pdf.writeTo(response.getOutputStream());
		} else {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(page.toString());
		}
	}

	private Object instance(String className, HttpSession session) throws ServletException {
		String key = "portal.instance." + className;
		synchronized (session) {
			Object instance = session.getAttribute(key);
			if (instance == null) {
				try {
					instance = Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | LinkageError e) {
					throw new ServletException("No module " + className, e);
				}
				session.setAttribute(key, instance);
			}
			return instance;
		}
	}
}
