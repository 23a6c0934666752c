/*
 * Checks imported rows before they are saved: it collects the distinct org and cost account
 * numbers from every row, loads the matching records in two batch queries, and passes the filled
 * maps to four validator calls in a fixed order. Each validator removes the rows it rejects from
 * the same list and logs them, so later checks see only the rows that are left. If no row has an
 * org number, or no row has a cost account number, every row is rejected and nothing is loaded.
 * Any exception rejects every row still in the list.
 */
package kd.macc.cad.opplugin.equivalent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EquivalentBatchImportOpPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(EquivalentBatchImportOpPlugin.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        try {
            //获取核算组织、成本账簿NumberSet
            Map<String, DynamicObject> orgMap = new HashMap<>(billdatas.size());
            Map<String, DynamicObject> costAccountMap = new HashMap<>(billdatas.size());
            // Fetched once for the current user; a user id that is not numeric throws here and
            // falls into the catch below, which rejects all rows.
            HasPermOrgResult permResult = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            for (ImportBillData billData : billdatas) {
                JSONObject data = billData.getData();
                // Rows without data are skipped here but stay in the list for the validators.
                if (data == null) {
                    continue;
                }
                JSONObject orgJsonObject = data.getJSONObject("org");
                if (orgJsonObject != null && !CadEmptyUtils.isEmpty(orgJsonObject.getString("number"))) {
                    orgMap.put(orgJsonObject.getString("number"), null);
                }
                JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
                if (costAccountJsonObject != null && !CadEmptyUtils.isEmpty(costAccountJsonObject.getString("number"))) {
                    costAccountMap.put(costAccountJsonObject.getString("number"), null);
                }
            }

            // Example: three rows that all lack a cost account number leave costAccountMap empty,
            // so all three are removed and logged even if they carry org numbers.
            if (orgMap.isEmpty() || costAccountMap.isEmpty()) {
                Iterator<ImportBillData> iterator = billdatas.iterator();
                while (iterator.hasNext()) {
                    ImportBillData bill = iterator.next();
                    iterator.remove();
                    logger.log(bill.getStartIndex(),
                            ResManager.loadKDString("核算组织或者成本账簿不存在或不可用。", "EquivalentBatchImportOpPlugin_0", "macc-cad-opplugin", new Object[0])).fail();
                    // Each rejected row adds one to the import's row count.
                    logger.signTotalRow(1);
                }
                return;
            }
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id, number, name", new QFilter[]{new QFilter("number", "in", orgMap.keySet())});
            for (DynamicObject org : orgs) {
                orgMap.put(org.getString("number"), org);
            }
            // calorg is loaded because validateOrgAndCostAccount compares it with the row's org
            // id.
            DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id, number, name, calorg", new QFilter[]{new QFilter("number", "in", costAccountMap.keySet())});
            for (DynamicObject costAccount : costAccounts) {
                costAccountMap.put(costAccount.getString("number"), costAccount);
            }
            // Order matters: validatePeriod rewrites the period of the rows it passes, so it runs
            // only on rows that survived the org, cost account and permission checks.
            EquivalentImportValidator.validateOrgAndCostAccount(billdatas, logger, orgMap, costAccountMap);
            EquivalentImportValidator.validateAuthenticateOrg(billdatas, logger, orgMap, permResult);
            EquivalentImportValidator.validatePeriod(billdatas, logger, costAccountMap);
            EquivalentImportValidator.validateMulFactory(billdatas, logger, costAccountMap);
        } catch (Exception e) {
            log.error("EquivalentBatchImportOpPlugin导入失败：", e);
            // Rows not yet through every check are not saved.
            Iterator<ImportBillData> iterator = billdatas.iterator();
            // Rows a validator already removed were logged with their own message; only the
            // remaining rows get this message.
            while (iterator.hasNext()) {
                ImportBillData bill = iterator.next();
                iterator.remove();
                logger.log(bill.getStartIndex(),
                        ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "EquivalentBatchImportOpPlugin_1", "macc-cad-opplugin", new Object[0])).fail();
                logger.signTotalRow(1);
            }
        }
    }
}
