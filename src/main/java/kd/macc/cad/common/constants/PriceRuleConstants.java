package kd.macc.cad.common.constants;

/**
 * 手工维护的价格策略（pricerule）的 id
 */
public class PriceRuleConstants {

	/**
	 * 采购价格手工维护
	 */
	public static final Long PUR_MANUALLY_ID = 1L;

	/**
	 * 委外价格手工维护
	 */
	public static final Long OUTPRI_MANUALLY_ID = 2L;

	/**
	 * 自制资源手工维护的费率
	 */
	public static final Long SELFRES_MANUALLY_ID = 3L;

	/**
	 * 委外资源手工维护的费率
	 */
	public static final Long OUTRES_MANUALLY_ID = 4L;
}
