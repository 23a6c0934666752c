/*
 * String codes for settle reports, grouped by prefix. SETTLESTATUS_ marks report outcomes,
 * SETTLESUB_ marks a running sub-task, and SETTLE_INTYPE_ marks the kinds of scheduling request.
 * Each constant stores one distinct code, read through getValue.
 */
package kd.macc.cad.business.settle.common;

/**
 * 结算报告：报告状态、子任务状态、任务调度类型
 */
public enum CalcSettleEnum {

	/**
	 * 报告状态：成功、警告、失败、终止执行
	 */
	SETTLESTATUS_SUCC("succ"),
	SETTLESTATUS_WARN("warn"),
	SETTLESTATUS_FAIL("fail"),
	SETTLESTATUS_ABORT("abort"),

	/**
	 * 子任务状态：运行中
	 */
	SETTLESUB_RUN("subrun"),

	/**
	 * 调度类型：终止、失败项重新执行、失败分类重新执行、按顺序执行、下一步、取消运行
	 */
	SETTLE_INTYPE_ABORT("intype_abort"),
	SETTLE_INTYPE_RUNERREXEC("intype_runerrexec"),
	SETTLE_INTYPE_RUNERRCLAEXEC("intype_runerrclaexec"),
	SETTLE_INTYPE_RUN_ORDER_EXEC("intype_runorderexec"),
	SETTLE_INTYPE_NEXT("intype_next"),
	SETTLE_INTYPE_CANCELRUN("intype_cancelrun");

	private final String value;

	CalcSettleEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
