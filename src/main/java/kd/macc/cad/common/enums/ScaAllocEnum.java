/*
 * Allocation status codes: "1" once allocated and "2" once confirmed, read through getValue.
 */
package kd.macc.cad.common.enums;

/**
 * 分配状态
 */
public enum ScaAllocEnum {

	/**
	 * 已分配
	 */
	ALLOCSTATUS_ALLOC("1"),

	/**
	 * 已确认
	 */
	ALLOCSTATUS_CONFIRM("2");

	private final String value;

	ScaAllocEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
