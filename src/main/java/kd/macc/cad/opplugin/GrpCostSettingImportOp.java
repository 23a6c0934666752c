/*
 * Validates rows of a group cost settings import before they are saved, and drops the rows that
 * fail. Each row goes through two checks. The first requires that a cost account found by number
 * has a book type whose group cost type is "C". The second, for the "eliminPrice" scenario only,
 * requires a "accountbook" number that resolves to an existing account book. Failures are written
 * to the import logger against the row's start index, and the failed count is raised once per
 * dropped row.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 集团成本设置引入插件
 * </p>
 *
 */
public class GrpCostSettingImportOp extends BatchImportPlugin {

    /**
     * Used only to record the stack trace when a row cannot be parsed.
     */
    private final static Log logger = LogFactory.getLog(GrpCostSettingImportOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger loggers) {

        super.beforeSave(billdatas, loggers);

        // An explicit iterator lets failing rows be removed while traversing; removing through the
        // list inside a for-each would throw ConcurrentModificationException.
        Iterator<ImportBillData> iterator = billdatas.iterator();

        while(iterator.hasNext()){

            ImportBillData billData = iterator.next();

            //如果验证没通过，则从待保存数据中移除，不让其保存进数据库
            if(!validateData(billData, loggers)){

                // Removing the row keeps it out of the save. The failed counter is not updated by
                // log(), so it is raised by hand here.
                iterator.remove();
                // 记录此时保存失败的行数，这个方法需要显式调用
                loggers.setFailed(loggers.getFailed()+1);
            }

        }

    }

    /**
     * @Description : 校验引入数据是否有效
     * @param billData 数据包
     * @param loggers 标准导入提示对象
     * @return Boolean 是否验证通过
     */
    private boolean validateData(ImportBillData billData, ImportLogger loggers){

        // 初始化验证结果为true
        boolean checkFlag = true;

        // 当前行号
        int index = billData.getStartIndex();

        //获取数据包的数据
        JSONObject rowData = billData.getData();

        try {

            // Both checks run even when the first fails, so one row can log two messages.
            if (!checkCostAccount(index,rowData,loggers)){
                checkFlag = false;
            }
            if (!checkAccountBook(index,rowData,loggers)){
                checkFlag = false;
            }

        }catch (Exception e){
            // Any exception in the checks is caught here and fails only this row. Examples are a
            // "costaccount" value that is not a map, or a missing "number" entry, which makes
            // toString throw. The row gets a generic parse message.
            loggers.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "GrpCostSettingImportOp_5",
                    "macc-cad-opplugin", new Object[0]));

            logger.error("引入失败。数据解析异常", e);
            checkFlag = false;

        }

        return checkFlag;
    }

    /**
     * Passes when the field is absent or the number finds no account; only a found account with a
     * group cost type other than "C" fails. For example, a number resolving to an account whose
     * type is "A" logs the message and returns false.
     */
    private Boolean checkCostAccount(int index,JSONObject rowData,ImportLogger loggers){
        if(rowData.get("costaccount") == null ){
            return true;
        }
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                new QFilter[]{new QFilter("number", "=", costAccountNumber)});
        if (costAccount == null){
                return true;
        }
        if(!"C".equals(costAccount.getString("booktype.groupcosttype"))){
            loggers.log(index,ResManager.loadKDString("集团成本账对应的账簿类别不是法人集团账，不允许导入。",
                    "GrpCostSettingImportOp_1", "macc-cad-opplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Rows in any scenario other than "eliminPrice" pass at once. In that scenario, the account
     * book must be given and its number must find a "gl_accountbook" record.
     */
    private Boolean checkAccountBook(int index,JSONObject rowData,ImportLogger loggers){
        if(!"eliminPrice".equals(rowData.get("grpcostscen"))){
            return true;
        }
        if(rowData.get("accountbook") == null ){
            loggers.log(index,ResManager.loadKDString("集团账应用场景为剔除加价模式，制造费用归集对应的会计账簿不能为空。",
                    "GrpCostSettingImportOp_3", "macc-cad-opplugin", new Object[0]));
            return false;
        }
        Map<String, Object> accountBookMap = (Map<String, Object>) rowData.get("accountbook");
        // A map without "number" makes toString throw, and validateData turns that into a failed
        // row.
        String accountBookNumber = accountBookMap.get("number").toString();
        DynamicObject accountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                new QFilter[]{new QFilter("number", "=", accountBookNumber)});
        if (accountBook == null){
            loggers.log(index,ResManager.loadKDString("根据制造费用归集对应的会计账簿编码，未找到会计账簿，请检查编码是否维护正确。",
                    "GrpCostSettingImportOp_4", "macc-cad-opplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
