// Stand-in for the business platform: a per-row import plug-in. beforeImportData decides whether a row goes on;
// importData may save the row itself and return its ids (null lets the platform save it); afterImportData gets
// the saved ids.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
	default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
		return true;
	}

	default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
		return null;
	}

	default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs) {
	}
}
