package educate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

/** The webapp in an embedded Jetty on a fresh in-memory database, and one signed-in user's browser. */
public class Portal {
	/**
	 * Shared by every Portal. 0 means the server is not yet started.
	 */
	private static int port;
	private String cookie = "";
	private int status;

	/**
	 * Starts the server if needed, then logs in. The session cookie from the login response is
	 * kept for later calls.
	 */
	public Portal(String login, String role) throws Exception {
		start();
		post("/login", "login", login, "role", role);
	}

	private static synchronized void start() throws Exception {
		if (port == 0) {
			// Port 0 lets the system pick a free port. The real port is read only after start().
			Server server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// Parent-first class loading, so the webapp and the tests load the same entity and
			// persistence classes.
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			port = server.getURI().getPort();
		}
	}

	/** Saves the entities in one transaction. */
	public static void save(Object... entities) {
		DbPersistence db = new DbPersistence();
		db.begin();
		for (Object e : entities) {
			db.persist(e);
		}
		db.commit();
	}

	/** The rows of the query as the database holds them now; the pairs bind its named parameters. */
	public static List query(String ql, Object... pairs) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// Pairs alternate name then value. Each name must be a String, and an odd count runs past
		// the array.
		for (int i = 0; i < pairs.length; i += 2) {
			params.put((String) pairs[i], pairs[i + 1]);
		}
		return new DbPersistence().list(ql, params);
	}

	/** The entity as the database holds it now, or null. */
	public static <T> T find(Class<T> type, Object id) {
		return new DbPersistence().find(type, id);
	}

	/** A new campus in a new state, made the user's campus through a UserCampus row. */
	public static Campus campusFor(String login) {
		State state = new State();
		state.setName("State of " + login);
		Campus campus = new Campus();
		campus.setName("Campus of " + login);
		campus.setState(state);
		UserCampus userCampus = new UserCampus();
		userCampus.setUserId(login);
		userCampus.setCampus(campus);
		save(state, campus, userCampus);
		return campus;
	}

	public String get(String path) throws Exception {
		return page(send(path, null));
	}

	/** The body of the response as it is sent, for a PDF or a spreadsheet. */
	public byte[] download(String path) throws Exception {
		return send(path, null);
	}

	/** Posts the name/value pairs as a form. */
	public String post(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return page(send(path, form.toString()));
	}

	/** The status code of the last response, a newline, then the body. */
	private String page(byte[] body) {
		return status + "\n" + new String(body, StandardCharsets.UTF_8);
	}

	private byte[] send(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects are not followed, so a test sees the 3xx status and any cookie set on that
		// response.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Asking for a header sends the request. The body must already be written by this point.
		String session = c.getHeaderField("Set-Cookie");
		if (session != null) {
			// Keeps only the name=value part; attributes such as Path are dropped.
			cookie = session.split(";")[0];
		}
		// getInputStream throws for codes of 400 and above, so those are read from the error
		// stream. That stream can be null, which leaves the body empty.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		status = c.getResponseCode();
		return body.toByteArray();
	}
}
