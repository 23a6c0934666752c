/*
 * Runs during batch import before save. It removes each bill flagged as a complex cost driver from
 * the list so that it is not saved, and logs it as a failed row. A bill that throws while being
 * read is also removed and logged as failed.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 成本动因单据批量引入插件，过滤掉复合成本动因
 */
public class CostDriverBatchImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(CostDriverBatchImportPlugin.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // An explicit iterator is used because bills are removed while the list is being walked.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()){
            ImportBillData bill = it.next();
            if (bill != null && !bill.isEmpty()){
                try{
                    JSONObject data = bill.getData();
                    if (data == null){
                        continue;
                    }
                    // fastjson's getBooleanValue gives false when the key is missing, so bills
                    // without the flag are kept.
                    boolean iscomplexcd = data.getBooleanValue("iscomplexcd");
                    if (iscomplexcd){
                        // 移除：不引入
                        it.remove();
                        // 记录日志
                        logger.log(bill.getStartIndex(),ResManager.loadKDString("导入失败，不支持复合成本动因导入。","CostDriverImportOpPlugin_0","macc-cad-opplugin")).fail();
                        // A rejected complex driver counts as one failed row.
                        logger.signTotalRow(1);
                    }
                }catch (Throwable throwable){
                    log.error(throwable);
                    // The system parameter decides whether the log shows the full exception or a
                    // generic message.
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(),throwable);
                    } else {
                        logger.log(bill.getStartIndex(),
                                ResManager.loadKDString("数据包校验出现异常，请查看日志分析。","CostDriverImportOpPlugin_1","macc-cad-opplugin"));
                    }
                    // 移除：不引入
                    it.remove();
                    // 记录日志
                    logger.fail();
                    // Counts every source row the bill spans; for example, start 5 and end 7 count
                    // as 3 failed rows.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }
            }
        }
    }
}
