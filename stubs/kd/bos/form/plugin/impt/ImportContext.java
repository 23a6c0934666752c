// Stand-in for the business platform: what an import runs with: the entity and the import options.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
	private final String billFormId;
	private final Map<String, Object> option;

	public ImportContext(String billFormId, Map<String, Object> option) {
		this.billFormId = billFormId;
		this.option = option;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public Map<String, Object> getOption() {
		return option;
	}
}
