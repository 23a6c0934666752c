/*
 * Codes for cost objects: BIZTYPE_ constants name the cost calculation method and RULE_ constants
 * the dimension rule. BIZTYPE_WBS and RULE_WBS share the code "WBS", so a code alone cannot tell
 * the two apart.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算对象：成本计算方法（biztype）与成本核算维度（规则 rule）
 */
public enum CostObjectEnum {

	BIZTYPE_RO("RO"),
	BIZTYPE_SO("SO"),
	BIZTYPE_PZ("PZ"),
	BIZTYPE_FL("FL"),
	BIZTYPE_XM("XM"),
	BIZTYPE_WBS("WBS"),

	RULE_SN("SN"),
	RULE_PN("PN"),
	RULE_CP("CP"),
	RULE_SW("SW"),
	RULE_SP("SP"),
	RULE_WBS("WBS");

	private final String value;

	CostObjectEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
