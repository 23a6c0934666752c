// Stand-in for the business platform: the push outcome of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private boolean success;
	private String failMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFailMessage() {
		return failMessage;
	}

	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}
}
