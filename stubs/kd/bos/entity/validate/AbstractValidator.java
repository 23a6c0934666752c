// Stand-in for the business platform: the base of a validator. The operation engine hands it the records, the
// operation key and name, and the option; every message it adds is an error that stops its record.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private String entityKey;
	private String operateKey;
	private String operationName;
	private OperateOption option;
	private ValidateResult validateResult = new ValidateResult();

	public abstract void validate();

	/** Called by the operation engine before validate(). */
	public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
			ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.operationName = operationName;
		this.option = option;
		this.dataEntities = dataEntities;
		this.validateResult = new ValidateResult();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperationName() {
		return operationName;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		add(entity, message, ErrorLevel.Error);
	}

	public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
		add(entity, message, ErrorLevel.FatalError);
	}

	public void addMessage(ExtendedDataEntity entity, String message) {
		add(entity, message, ErrorLevel.Error);
	}

	private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setPkValue(entity.getBillPkId());
		info.setLevel(level);
		info.setMessage(message);
		info.setDataEntity(entity);
		validateResult.getAllErrorInfo().add(info);
	}
}
