/*
 * Answers group-cost questions about one cost account using existence queries on the group cost
 * setting bill. It asks whether the account is the group org's account in a bill header, a legal
 * entity's account in an entry row, or either of those under the eliminPrice scenario. No records
 * are loaded; each method only asks whether a matching bill exists.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团成本工具：读集团成本设置（GrpCostSettingOp 保存的单据：表头 org/costaccount 为集团成本账簿，
 * 分录 grpcostentry 的 corporg/corpcostaccount 为法人组织的集团成本账簿，grpcostscen 为应用场景）。
 */
public class GroupCostHelper {

	/**
	 * 集团成本设置的单据
	 */
	private static final String GRPCOSTSETTING = "cad_grpcostsetting";

	/**
	 * 集团成本账应用场景：剔除加价
	 */
	private static final String SCEN_ELIMINPRICE = "eliminPrice";

	/**
	 * 成本账簿是否集团组织的集团成本账簿。
	 */
	public static boolean isGroupCostAccount(Long costAccountId) {
		return QueryServiceHelper.exists(GRPCOSTSETTING,
				new QFilter("costaccount", "=", costAccountId).toArray());
	}

	/**
	 * 成本账簿是否法人组织的集团成本账簿（集团成本账范围）。
	 */
	public static boolean isCropGroupCostAccount(Long costAccountId) {
		// Matches on the entry field, so a hit in any entry row of any setting bill counts.
		return QueryServiceHelper.exists(GRPCOSTSETTING,
				new QFilter("grpcostentry.corpcostaccount", "=", costAccountId).toArray());
	}

	/**
	 * 成本账簿是否“剔除加价”模式下集团组织或法人组织的集团成本账簿。
	 */
	public static boolean isEliminPrice(Long costAccountId) {
		// The header match and the entry match are two separate queries joined by ||, so the
		// second query runs only when the first finds nothing.
		return QueryServiceHelper.exists(GRPCOSTSETTING,
				new QFilter("grpcostscen", "=", SCEN_ELIMINPRICE).and("costaccount", "=", costAccountId).toArray())
				|| QueryServiceHelper.exists(GRPCOSTSETTING, new QFilter("grpcostscen", "=", SCEN_ELIMINPRICE)
						.and("grpcostentry.corpcostaccount", "=", costAccountId).toArray());
	}
}
