// Stand-in for the business platform: a multi-language text; its text is the first language given.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> {
	public LocaleString() {
	}

	public LocaleString(String text) {
		put("zh_CN", text);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString s = new LocaleString();
		s.putAll(map);
		return s;
	}

	@Override
	public String toString() {
		return isEmpty() ? "" : values().iterator().next();
	}
}
