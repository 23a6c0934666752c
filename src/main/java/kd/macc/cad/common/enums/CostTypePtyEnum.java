/*
 * Cost type property codes; the single constant marks a cost type used for calculation.
 */
package kd.macc.cad.common.enums;

/**
 * 成本类型属性
 */
public enum CostTypePtyEnum {

	/**
	 * 计算用
	 */
	CALCULATING("0");

	private final String value;

	CostTypePtyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
