/*
 * Checks imported rows for outsourced processes before they are saved. For each non-empty bill, a
 * cost type is required. When a subelement is given, the element is either taken from the row or,
 * if missing, filled in from the subelement's entry in "cad_elementdetail". The element/subelement
 * pair is then checked against that detail. A bill that fails a check or throws is logged and
 * marked failed, its row span is counted, and it is removed from the list to be saved.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OutProcessesBatchImportOpPlugin extends BatchImportPlugin {
    /**
     * Records any throwable raised while checking a bill.
     */
    private Log logger  = LogFactory.getLog(OutProcessesBatchImportOpPlugin.class);
    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger log) {

        super.beforeSave(billdatas, log);
        String msg = null;
        Iterator<ImportBillData> it = billdatas.iterator();

        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills are skipped and stay in the list.
            if (bill.isEmpty()) {
                continue;
            }
            try {
                JSONObject data = bill.getData();
                if (ObjectUtils.isEmpty(data.get("costtype"))) {
                    msg = ResManager.loadKDString("成本类型编码不能为空。", "OutProcessesImportOpPlugin_2",
                            "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    // signTotalRow gets the number of rows the bill spans: start index 5 and end
                    // index 7 give 3.
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                    continue;
                }
                // When the element is filled in from the subelement below, this map stays empty,
                // so the element number passed to the match check is null.
                Map<String, Object> elementMap = new HashMap<>();
                if (data.get("subelement") != null) {
                    Map<String, Object> subelementMap = (Map<String, Object>) data.get("subelement");
                    // A subelement value that is not a map, or a number that is not a String,
                    // throws a ClassCastException, which the catch below handles.
                    String subelementNumber = (String)subelementMap.get("number");

                    if(data.get("element") != null){
                        elementMap =(Map<String,Object>) data.get("element");
                    } else{
                        Map<String,Object> setMap = new HashMap<>();
                        // getElementNumber returns "" when the subelement or its element cannot be
                        // found.
                        setMap.put("number",getElementNumber(subelementNumber));
                        data.put("element",setMap);
                    }

                    String elementNumber = (String)elementMap.get("number");
                    // Only a definite mismatch drops the bill; the match check passes whenever a
                    // lookup finds nothing.
                    if(!isMatchElementAndSub(elementNumber,subelementNumber)){
                        msg = ResManager.loadKDString("要素与子要素不匹配。", "OutProcessesImportOpPlugin_1",
                                "macc-cad-opplugin", new Object[0]);
                        log.log(bill.getStartIndex(), msg).fail();
                        log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        it.remove();
                    }
                }


            } catch (Throwable throwable) {
                this.logger.error(throwable);
                // Depending on the system parameter, the row shows either the throwable itself or
                // a generic message pointing to the log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    log.log(bill.getStartIndex(), throwable);
                } else {
                    log.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "MdcApplyBillBatchImportPlugin_1",
                                    "scmc-mm-mdc", new Object[0]));
                }

                // The bill is removed and counted as failed exactly as in the checks above, so one
                // broken row does not stop the rest of the import.
                it.remove();
                log.fail();
                log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    /**
     * 判断要素、子要素是否匹配
     */
    private Boolean isMatchElementAndSub(String elementNumber,String subElementNumber){

        // Resolves the subelement id by number, reads the element linked to it in
        // "cad_elementdetail", and resolves the element id by number. The result is false only
        // when all three are found and the ids differ: detail element 11 against element id 12
        // gives false.
        QFilter filter = new QFilter("number", "=", subElementNumber);
        DynamicObjectCollection  subelementDetail = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{filter});
        if(subelementDetail.size() == 0){
            return true;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter detailFilter = new QFilter("subelement", "=", subelementId);
        // Only the first detail row is compared, even when the subelement has several.
        DynamicObjectCollection resultDetail =  QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{detailFilter});

        QFilter elementFilter = new QFilter("number", "=", elementNumber);
        DynamicObjectCollection elementDetail =  QueryServiceHelper.query("cad_element", "id", new QFilter[]{elementFilter});
        if(elementDetail.size() == 0){
            return true;
        }
        long elementId =  elementDetail.get(0).getLong("id");
        if(resultDetail.size() == 0){
            return true;
        }
        long element = resultDetail.get(0).getLong("element");
        if(element == elementId){
            return true;
        }else{
            return false;
        }

    }

    /**
     * 根据子要素获取要素编码
     */
    private String getElementNumber(String subElementNumber){
        // Follows subelement to element detail to element, using the first row of each query. It
        // returns "" when any of them is not found.
        String elementNumber = "";
        QFilter filter = new QFilter("number", "=", subElementNumber);
        DynamicObjectCollection  subelementDetail = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{filter});
        if(subelementDetail.size() == 0){
            return elementNumber;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter detailFilter = new QFilter("subelement", "=", subelementId);
        DynamicObjectCollection resultDetail =  QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{detailFilter});

        if(resultDetail.size() == 0){
            return elementNumber;
        }
        long elementId = resultDetail.get(0).getLong("element");
        // The element is looked up by id here only to turn the id into its number.
        QFilter elementFilter = new QFilter("id", "=", elementId);
        DynamicObjectCollection elementDetail =  QueryServiceHelper.query("cad_element", "number", new QFilter[]{elementFilter});
        if(elementDetail.size() == 0){
            return elementNumber;
        }
        // If the number column is null, the concatenation yields the text "null" instead of null.
        elementNumber = elementDetail.get(0).getString("number") + "";

        return elementNumber;
    }
}
