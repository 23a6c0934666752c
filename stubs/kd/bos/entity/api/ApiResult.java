// Stand-in for the business platform: the result of a save in an import.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success = true;
	private String message;
	private Object data;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
