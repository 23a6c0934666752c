// Stand-in for the business platform: base-data sharing, answered from the store. An org may use base data that it
// or the root org created; a base-data entity's control strategy for an org is kept in bd_ctrlstrategy records
// (entity, createorg, ctrlstrategy).
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
	public static QFilter getBaseDataFilter(String entity, long orgId) {
		return new QFilter("createorg", "in", Arrays.asList(orgId, OrgUnitServiceHelper.getRootOrgId()));
	}

	public static String getBdCtrlStrgy(String entity, String orgId) {
		DynamicObject row = QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlstrategy", new QFilter[] {
				new QFilter("entity", "=", entity), new QFilter("createorg", "=", Long.valueOf(orgId))});
		return row == null ? null : row.getString("ctrlstrategy");
	}
}
