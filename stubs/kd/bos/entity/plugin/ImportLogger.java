// Stand-in for the business platform: the log of an import: messages by row, and the failed and total row counts.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
	private final List<String> messages = new ArrayList<>();
	private int failed;
	private int totalRow;

	/** A message of a per-row import plug-in. */
	public static class ImportLog {
		private final String message;

		public ImportLog(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	public ImportLogger log(Integer row, String message) {
		messages.add("row " + row + ": " + message);
		return this;
	}

	public ImportLogger log(Integer row, Throwable e) {
		return log(row, String.valueOf(e));
	}

	public ImportLogger fail() {
		failed++;
		return this;
	}

	public ImportLogger signTotalRow(int rows) {
		totalRow += rows;
		return this;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public List<String> getMessages() {
		return messages;
	}
}
