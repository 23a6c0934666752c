/*
 * Checks and completes the unaudit of bills that carry an id, a bill number and a book date. A
 * validator rejects a bill when its number ends in "pz", when its resource absorption bill
 * (sca_resourceabsorb) has a voucher number, or when its finish difference bill
 * (sca_finishdiffbill) has a voucher, either directly or through a standard cost difference bill
 * (cal_stdcostdiffbill) flagged as vouchered. For bills that pass, endOperationTransaction deletes
 * their unvouchered absorption bills and all their finish difference bills, then unaudits and
 * deletes the standard cost difference bills that point at those finish difference bills. Both
 * phases call getDateStartAndEndDate to limit the standard cost lookup to the months the batch is
 * booked in.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 反审核插件
 *              <br>
 */
public class FactnedOutputBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to record month keys that getDateStartAndEndDate cannot parse.
     */
    private static final Log logger = LogFactory.getLog(FactnedOutputBillUnAuditOp.class);

    /**
     * Loads id, billno and bookdate onto the data entities, since both the validator and
     * endOperationTransaction read these three fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加校验器
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // 是否生成凭证
                Set<Long> billIds = new HashSet<>(10);
                Set<String> dateStrSet = new HashSet<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    long id = dynamicObject.getLong("id");
                    // The book date is cut down to its year and month, so bills booked on
                    // different days of one month share a single key.
                    dateStrSet.add(DateUtils.formatDate(dynamicObject.getDate("bookdate"), "yyyy-MM"));
                    billIds.add(id);
                }
                // 查询已生成凭证的费用吸收成本单
                QFilter filter = new QFilter("sourcebill", "in", billIds);
                // A single space marks an absorption bill without a voucher;
                // endOperationTransaction deletes exactly the rows that carry this marker.
                filter.and("vouchernum", "!=", " ");
                DataSet ds = QueryServiceHelper.queryDataSet("fact-absoub", "sca_resourceabsorb", "sourcebill", filter.toArray(),
                        null);
                // From here on, billIds holds only source bills whose resource absorption bill has
                // a voucher number, for the final check; the finish difference query below reads
                // every bill of the batch.
                Set<Long> sourceBillIds = new HashSet<>(billIds);
                billIds.clear();
                for (Row row : ds) {
                    billIds.add(row.getLong("sourcebill"));
                }
                ds.close();

                // 是否生成完工差异单
                Map<Long, Long> finishDiffBillMap = new HashMap<Long, Long>(10);
                Set<Long> factVouchBills = new HashSet<Long>(10);
                filter = new QFilter("sourcebill", "in", sourceBillIds);
                // Finish difference bills with a blank voucher number are kept as finish bill id
                // to source bill id, for the standard cost check below; any with a voucher number
                // mark their source bill as blocked at once.
                DataSet finishDiffDs = QueryServiceHelper.queryDataSet("fact-absoub", "sca_finishdiffbill", "sourcebill,id,vouchernum",
                        filter.toArray(), null);
                for (Row row : finishDiffDs) {
                    String vouchernum = row.getString("vouchernum");
                    if(StringUtils.isBlank(vouchernum)){
                        finishDiffBillMap.put(row.getLong("id"), row.getLong("sourcebill"));
                    }else{
                        factVouchBills.add(row.getLong("sourcebill"));
                    }
                }
                finishDiffDs.close();

                // The standard cost query runs only when some finish difference bill has no
                // voucher of its own.
                if(!finishDiffBillMap.isEmpty()){
                    Date[] bookdateStartAndEnd = getDateStartAndEndDate(dateStrSet);
                    QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", finishDiffBillMap.keySet());
                    srcBillQf.and("bookdate", ">=", bookdateStartAndEnd[0]);
                    srcBillQf.and("bookdate", "<", bookdateStartAndEnd[1]);
                    QFilter[] qFilters = new QFilter[] { srcBillQf };
                    // Each standard cost entry found here points at one of the map's finish bill
                    // ids, so a match with isvoucher "1" is traced back through the map to the
                    // source bill it blocks.
                    DataSet dataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_1", "cal_stdcostdiffbill",
                            "entryentity.srcbillid srcbillid,isvoucher", qFilters, null);
                    try (DataSet set = dataSet) {
                        while (set.hasNext()) {
                            Row row = set.next();
                            Long srcBillId = row.getLong("srcbillid");
                            String isvoucher  = row.getString("isvoucher");
                            if("1".equals(isvoucher)){
                                factVouchBills.add(finishDiffBillMap.get(srcBillId));
                            }
                        }
                    }
                }

                // A "pz" bill number is rejected on its own and skips the other checks; otherwise
                // the two voucher checks are independent, so one bill can get both messages.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String billNo = dynamicObject.getString("billno");
                    if (billNo.endsWith("pz")) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。", "FactnedOutputBillUnAuditOp_1", "macc-cad-opplugin"));
                    } else {
                        long id = dynamicObject.getLong("id");
                        if (billIds.contains(id)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证，反审核失败。", "FactnedOutputBillUnAuditOp_0", "macc-cad-opplugin"));
                        }
                        if (factVouchBills.contains(id)){
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前单据对应的完工结算差异单已生成凭证，反审核失败。", "FactnedOutputBillUnAuditOp_2", "macc-cad-opplugin"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses each yyyy-MM key to the first day of that month and keeps the earliest, and adds one
     * month to each and keeps the latest, giving a half-open range. For example, keys for March
     * and May give a start at the first of March and an end at the first of June, which still
     * takes in every day of May under the "<" bound. Keys that fail to parse are logged and
     * skipped; an empty set gives two nulls.
     */
    private Date[] getDateStartAndEndDate(Set<String> dateStrSet) {
        Date startDate =null;
        Date endDate=null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        for(String dateStr : dateStrSet){
            try {
                Date date = sdf.parse(dateStr);
                if(startDate==null || startDate.after(date)){
                    startDate = date;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.MONTH,1);
                Date eDate = cal.getTime();
                if(endDate==null || endDate.before(eDate)){
                    endDate = eDate;
                }
            } catch (ParseException e) {
                logger.info("转换错误：{}",dateStr);
            }
        }
        return new Date[]{startDate,endDate};
    }

    /**
     * Removes the data generated from each unaudited bill: unvouchered absorption bills first,
     * then finish difference bills, then the standard cost difference bills built from those
     * finish difference bills.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> sourceBillIds = new HashSet<Long>(dataEntities.length);
        Set<String> dateStrSet = new HashSet<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            sourceBillIds.add(dataEntity.getLong("id"));
            // The same month keys as in the validator, so the standard cost lookup here covers the
            // same booking window.
            dateStrSet.add(DateUtils.formatDate(dataEntity.getDate("bookdate"), "yyyy-MM"));
        }
        if (!sourceBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebill", "in", sourceBillIds);
            filter.and("vouchernum", "=", " ");
            DynamicObjectCollection resourceAbsorbs =
                    QueryServiceHelper.query("sca_resourceabsorb", "id", new QFilter[] {filter});
            if (!CadEmptyUtils.isEmpty(resourceAbsorbs)) {
                Set<Long> ids = new HashSet<Long>(resourceAbsorbs.size());
                for (DynamicObject resourceAbsorb : resourceAbsorbs) {
                    ids.add(resourceAbsorb.getLong("id"));
                }
                QFilter idQfilter = new QFilter("id", "in", ids);
                DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[] {idQfilter});
            }

            //通过源单查询完工结算差异单
            Set<Long> finishBillIds = new HashSet<Long>(10);
            // No voucher condition is applied here, as the validator has already refused bills
            // whose finish difference bills are vouchered.
            filter = new QFilter("sourcebill", "in", sourceBillIds);
            DataSet finishDiffDs = QueryServiceHelper.queryDataSet("fact-absoub", "sca_finishdiffbill", "id",
                    filter.toArray(), null);
            for (Row row : finishDiffDs) {
                finishBillIds.add(row.getLong("id"));
            }
            finishDiffDs.close();
            // With no finish difference bills there is nothing to delete or unaudit, so the method
            // ends here.
            if(finishBillIds.isEmpty()){
                return;
            }
            //删除完工结算差异单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_finishdiffbill"), finishBillIds.toArray());
            //通过完工结算差异单反查完工差异单据，并进行反审核，同时删除
            List<Long> stdBillIds = new ArrayList<Long>(10);
            // The lookup uses the finish bill ids gathered before their deletion, so deleting
            // those bills first does not empty this query.
            Date[] bookdateStartAndEnd = getDateStartAndEndDate(dateStrSet);
            QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", finishBillIds);
            srcBillQf.and("bookdate", ">=", bookdateStartAndEnd[0]);
            srcBillQf.and("bookdate", "<", bookdateStartAndEnd[1]);
            QFilter[] qFilters = new QFilter[] { srcBillQf };
            DataSet dataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_1", "cal_stdcostdiffbill",
                    "id", qFilters, null);
            try (DataSet set = dataSet) {
                while (set.hasNext()) {
                    Row row = set.next();
                    stdBillIds.add(row.getLong("id"));
                }
            }
            if(!stdBillIds.isEmpty()){
                // The option diffAlloc is set to "true" for the unaudit call; the standard cost
                // difference bills are unaudited first and then deleted by the same ids.
                OperateOption opr = OperateOption.create();
                opr.setVariableValue("diffAlloc", "true");
                OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", stdBillIds.toArray(), opr);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"), stdBillIds.toArray());
            }
        }
    }
}
