// Stand-in for the business platform: the outcome of an operation: the ids that went through and every message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> infos = new ArrayList<>();
	private String message;

	public boolean isSuccess() {
		return infos.isEmpty() && message == null;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return infos;
	}

	public void addErrorInfo(OperateErrorInfo info) {
		infos.add(info);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
