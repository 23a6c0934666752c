// Stand-in for the business platform: a logger writing to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	private void write(String level, String msg, Object... args) {
		String text = msg;
		Throwable t = null;
		for (Object a : args) {
			if (a instanceof Throwable) {
				t = (Throwable) a;
			} else {
				text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
			}
		}
		System.err.println(level + " " + name + ": " + text + (t == null ? "" : " " + t));
	}

	public void info(String msg, Object... args) {
		write("INFO", msg, args);
	}

	public void warn(String msg, Object... args) {
		write("WARN", msg, args);
	}

	public void error(String msg, Object... args) {
		write("ERROR", msg, args);
	}

	public void error(Throwable t) {
		write("ERROR", "", t);
	}

	/**
	 * Discards debug messages here, while the platform's logger writes them when debug logging is
	 * enabled.
	 */
	public void debug(String msg, Object... args) {
	}
}
