// Stand-in for the business platform: the binding of plug-ins, validators and import plug-ins to an entity's
// operation, read from the project's opplugins.properties ("entity.operation = class, class, ...").
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Registry {
	private static final Properties BINDINGS = new Properties();

	static {
		try (InputStream in = Registry.class.getResourceAsStream("/opplugins.properties")) {
			if (in != null) {
				BINDINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Registry() {
	}

	/** New instances of the classes bound to the entity's operation, in the order they are listed. */
	public static List<Object> instances(String entity, String operation) {
		List<Object> out = new ArrayList<>();
		String names = BINDINGS.getProperty(Store.table(entity) + "." + operation,
				BINDINGS.getProperty(entity + "." + operation, ""));
		for (String name : names.split(",")) {
			if (!name.trim().isEmpty()) {
				try {
					out.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create " + name, e);
				}
			}
		}
		return out;
	}
}
