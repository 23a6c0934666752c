// Stand-in for the business platform: system parameters; stack traces are shown when the scenario says so.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
	private static boolean showStackTrace;

	public static boolean isShowStackTrace() {
		return showStackTrace;
	}

	public static void setShowStackTrace(boolean show) {
		showStackTrace = show;
	}
}
