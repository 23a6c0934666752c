// Stand-in for the business platform: resource texts. The given text is the text (formatted with its arguments
// where the caller passes any).
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	public static String LoadKDString(String text, String key) {
		return text;
	}

	public static String loadResFormat(String text, String key, String project, Object... args) {
		return loadKDString(text, key, project, args);
	}
}
