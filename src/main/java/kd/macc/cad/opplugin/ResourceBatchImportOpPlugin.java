/*
 * Pre-checks imported resource bills before they are saved, removing each failing bill from the
 * batch and logging it against its rows. For the header, and for each entry row that has a
 * sub-element, a missing element is filled in. The fill uses the element number reached from the
 * sub-element through cad_elementdetail. The element and sub-element are then checked for a match.
 * A mismatch in any entry row drops the whole bill at once, and an exception while checking a bill
 * also drops it. Bills that pass go on to the save with their filled-in data.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 资源批量引入
 *
 */
public class ResourceBatchImportOpPlugin extends BatchImportPlugin {

    private Log logger = LogFactory.getLog(ResourceBatchImportOpPlugin.class);

    /**
     * 保存前校验要素与子要素是否匹配，要素为空时按子要素反查补全
     *
     * @param billdatas 根据引入的数据生成的单据数据
     * @param log       失败信息
     */
    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger log) {

        super.beforeSave(billdatas, log);
        String msg = null;
        // An explicit iterator lets failing bills be removed from billdatas during the loop. The
        // label lets an entry-row failure skip straight to the next bill.
        Iterator<ImportBillData> it = billdatas.iterator();
        billLoop:
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            try {
                JSONObject data = bill.getData();
                //表头要素判断
                String subelementNumber = "";//子要素编码
                if(data.get("subelement")!=null){
                    Map<String,Object> subelementMap = (Map<String, Object>) data.get("subelement");
                    subelementNumber = (String)subelementMap.get("number");
                }
                String elementNumber = "";//要素编码
                //判断表头要素编码是否存在，如果不存在则反查
                if(data.get("element")!=null){
                    Map<String,Object> elementMap = (Map<String, Object>) data.get("element");
                    elementNumber = (String)elementMap.get("number");
                }else{
                    Map<String,Object> setMap = new HashMap<>();
                    setMap.put("number",getElementNumber(subelementNumber));
                    data.put("element",setMap);
                }
                //分录要素判断
                List<Map> entryRows = (List<Map>) data.get("entryentity");
                List<Map> resultArray = new ArrayList<>(entryRows.size());
                for(Map map : entryRows){
                    String attaelementNumber = "";//要素编码
                    //子要素编码不为空时，校验要素与子要素是否匹配
                    if(map.get("attasubelement")!=null){
                        Map<String,Object> attaSubElementMap = (Map<String, Object>) map.get("attasubelement");
                        String attaSubElementNumber = (String)attaSubElementMap.get("number");
                        if(map.get("attaelement")!=null){//判断要素编码是否存在，如果不存在则反查
                            Map<String,Object> attaElementMap = (Map<String, Object>) map.get("attaelement");
                            attaelementNumber = (String)attaElementMap.get("number");
                        }else{
                            // As with the header, the looked-up number is written into the row,
                            // while attaelementNumber keeps its initial value for the match check.
                            Map<String,Object> setMap = new HashMap<>();
                            setMap.put("number",getElementNumber(attaSubElementNumber));
                            map.put("attaelement",setMap);
                        }
                        if(!isMatchElementAndSub(attaelementNumber,attaSubElementNumber)){
                            msg = ResManager.loadKDString("单据体要素与子要素不匹配。",
                                    "ResourceImportOpPlugin_0",
                                    "macc-cad-opplugin", new Object[0]);
                            // The failure is logged at the bill's first row and all its rows are
                            // counted, e.g. start 5 and end 7 count 3. The bill is then removed
                            // and the outer loop moves on.
                            log.log(bill.getStartIndex(), msg).fail();
                            log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            it.remove();
                            //单据已移除，继续处理下一张单据
                            continue billLoop;
                        }
                    }else{//当子要素编码为空的情况，也应该将该行添加到list中
                        resultArray.add(map);
                        continue;
                    }
                    resultArray.add(map);
                }
                data.put("entryentity",resultArray);

                //判断表头要素和子要素是否匹配，未匹配则报错
                if(!isMatchElementAndSub(elementNumber,subelementNumber)){
                    msg = ResManager.loadKDString("单据头要素与子要素不匹配。",
                            "ResourceImportOpPlugin_1",
                            "macc-cad-opplugin", new Object[0]);
                    log.log(bill.getStartIndex(), msg).fail();
                    log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    it.remove();
                }
            } catch (Throwable throwable) {
                // Any throwable drops the bill the same way as a mismatch, so one bad bill does
                // not stop the rest of the batch. The import log gets the trace only when the
                // system parameter allows it.
                this.logger.error(throwable);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    log.log(bill.getStartIndex(), throwable);
                } else {
                    log.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。",
                            "MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc", new Object[0]));
                }
                it.remove();
                log.fail();
                log.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }
    //判断输入的要素和子要素是否匹配
    public Boolean isMatchElementAndSub(String elementNumber,String subElementNumber){
        // Treats the pair as matching unless both codes resolve and the sub-element has a linked
        // element. Only the first cad_elementdetail row is compared, e.g. a link to element id 100
        // matches an input element with id 100 and fails one with id 200.
        QFilter filter = new QFilter("number", "=",subElementNumber);
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query("cad_subelement", "id",  new QFilter[]{filter});
        //判断是否存在子要素，如果不存在，直接返回true
        if(subelementDetail.size()==0){
            return true;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter detailFilter = new QFilter("subelement", "=",subelementId);
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail", "element",  new QFilter[]{detailFilter});
        QFilter elementFilter = new QFilter("number", "=",elementNumber);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element", "id",  new QFilter[]{elementFilter});
        //判断是否存在要素，如果不存在，直接返回true
        if(elementDetail.size()==0){
            return true;
        }
        long elementId = elementDetail.get(0).getLong("id");
        // A sub-element with no linked element accepts any element number.
        if(resultDetail.size()==0){
            return true;
        }
        long element = resultDetail.get(0).getLong("element");
        //判断输入要素和该要素是否一致，如果一致，则返回true,反之false
        if(element==elementId){
            return true;
        }
        return false;
    }
    //通过子要素编码反查 要素编码
    private String getElementNumber(String subElementNumber){
        // Follows the chain from sub-element number to sub-element id, linked element id and
        // element number, taking the first row at each step. It returns an empty string whenever a
        // step finds no row.
        String elementNumber = "";//要素编码
        QFilter filter = new QFilter("number", "=",subElementNumber);
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query("cad_subelement", "id",  new QFilter[]{filter});
        //判断是否存在子要素，如果不存在，直接返回""
        if(subelementDetail.size()==0){
            return elementNumber;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter detailFilter = new QFilter("subelement", "=",subelementId);
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail", "element",  new QFilter[]{detailFilter});
        //子要素未关联要素时，直接返回""
        if(resultDetail.size()==0){
            return elementNumber;
        }
        long elementId = resultDetail.get(0).getLong("element");
        QFilter elementFilter = new QFilter("id", "=",elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element", "number",  new QFilter[]{elementFilter});
        if(elementDetail.size()==0){
            return elementNumber;
        }

        elementNumber = elementDetail.get(0).getString("number") + "";

        return elementNumber;
    }


}
