/*
 * Stand-in for the portal framework's command module, written from how the project's modules use it.
 * Each request runs preProcess(), then the @Command method named by the "command" parameter (found by
 * reflection, private ones too), or start() when there is none; the returned path is the template.
 */
package lebah.portal.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lebah.portal.velocity.VTemplate;

import org.apache.velocity.Template;

public abstract class LebahModule extends VTemplate {
	protected String command;

	public abstract String start();

	public void preProcess() {
	}

	public int getParamAsInteger(String name) {
		try {
			return Integer.parseInt(getParam(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public Template doTemplate() throws Exception {
		command = getParam("command");
		preProcess();
		Method method = "".equals(command) ? null : findCommand(getClass(), command);
		if (method == null) {
			return engine.getTemplate(start());
		}
		method.setAccessible(true);
		try {
			return engine.getTemplate((String) method.invoke(this));
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static Method findCommand(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Command annotation = m.getAnnotation(Command.class);
				if (annotation != null && annotation.value().equals(name)) {
					return m;
				}
			}
		}
		return null;
	}
}
