/*
 * Mutable result of one settle task: a confirm flag that can only be set here, and a status string
 * with getter and setter.
 */
package kd.macc.cad.business.settle.model;

/**
 * 结算任务的执行结果
 */
public class CalcSettleResult {

	/**
	 * 是否已确认
	 */
	private boolean confirm;

	/**
	 * 执行状态
	 */
	private String status;

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
