// Stand-in for the business platform: an error message of an operation, for one record.
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
	private Object pkValue;
	private ErrorLevel level = ErrorLevel.Error;
	private String message;
	private transient ExtendedDataEntity dataEntity;

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	@Override
	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ExtendedDataEntity getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(ExtendedDataEntity dataEntity) {
		this.dataEntity = dataEntity;
	}
}
