/*
 * Stand-in for the portal framework's servlet interface: the portal calls doService for /s/<class name>
 * and the class writes the whole response itself.
 */
package lebah.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServlet {
	void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
