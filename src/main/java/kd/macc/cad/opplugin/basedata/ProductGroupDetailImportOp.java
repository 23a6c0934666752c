/*
 * Checks rows of a batch import that overrides existing product groups, and drops any row that
 * cannot be applied before the platform saves the rest. The import defaults to override mode keyed
 * on number. beforeSave only acts when the context option importtype is override or overridenew.
 * Each row must match exactly one stored cad_productintogroup record, and its weight rows,
 * creating org, user permission and group type are then checked against that record in turn. The
 * first failed check logs a failure at the row's start index and removes the row through the
 * iterator, while rows that pass have every entry marked with importtype w.
 */
package kd.macc.cad.opplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProductGroupDetailImportOp extends BatchImportPlugin {

    @Override
    public List<String> getDefaultLockUIs() {
        // The import dialog controls returned here are locked by default.
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("flexpanelap6");
        return lockKeys;
    }

    @Override
    public String getDefaultImportType(){
        return "override";
    }

    @Override
    public String getDefaultKeyFields(){
        return "number";
    }


    /**
     * Number is the only field offered for matching records to override, which agrees with the
     * default key field.
     */
    public List<ComboItem> getOverrideFieldsConfig(){
        List<ComboItem> items = new ArrayList<ComboItem>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编号","ProductGroupDetailImportOp_0","macc-cad-opplugin", new Object[0])), "number"));
        return items;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent hook runs first, so the checks below only see the rows it leaves in the list.
        super.beforeSave(billdatas, logger);
        Map<String, Object> option = ctx.getOption();
        // Without options the import type is unknown, so every row is left untouched.
        if (option == null) {
            return;
        }
        Object importtype = option.get("importtype");
        if (!"override".equals(importtype) && !"overridenew".equals(importtype)) {
            return;
        }
        // An explicit iterator is used so that failing rows can be removed while the list is being
        // walked.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // The orgs the current user may act on are fetched once for all rows; the user id is
        // parsed as a long, so a non-numeric id throws NumberFormatException.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            String number =  data.getString("number");
            // Both zero and several matches reject the row, so every later step works on exactly
            // one stored record.
            DynamicObject[] query = BusinessDataServiceHelper.load("cad_productintogroup","id,grouptype,createorg,entryentity,entryentity.producttype,entryentity.material", new QFilter[] {new QFilter("number", "=", number) });
            if (query == null || query.length == 0) {
                logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("导入失败，产品组“%s”不存在。","ProductGroupDetailImportOp_1","macc-cad-opplugin", new Object[0]), number)).fail();
                iterator.remove();
                continue;
            } else if(query.length > 1){
                logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("导入失败，产品组“%s”存在多条。","ProductGroupDetailImportOp_2","macc-cad-opplugin", new Object[0]), number)).fail();
                iterator.remove();
                continue;
            }
            DynamicObject onlyData = query[0];
            // material numbers of the existing entries whose product type is "A"
            Set<String> coProductNumbers = onlyData.getDynamicObjectCollection("entryentity").stream()
                    .filter(o -> "A".equals(o.getString("producttype"))).map(o -> o.getString("material.number")).collect(Collectors.toSet());
            JSONArray entryentity = data.getJSONArray("entryentity");
            // A row with no entries is treated as an empty array; both entry loops are then
            // skipped, but the header checks still run.
            if (entryentity == null) {
                entryentity = new JSONArray();
            }
            // Set when the entry loop has already removed the row, so the outer loop skips to the
            // next row instead of removing it twice.
            Boolean flagContinue = false;
            // weight rows are only allowed for products already in the group with type "A"
            for (int i = 0; i < entryentity.size(); i++) {
                JSONObject jsonObject = entryentity.getJSONObject(i);
                JSONObject materialData = jsonObject.getJSONObject("material");
                // Entries without a material object skip the check entirely.
                if (materialData != null) {
                    String materialNumber = materialData.getString("number");

                    // A material missing from coProductNumbers fails only if it carries a
                    // non-empty weightentry; for example, M1 with two weight rows and no stored
                    // type A entry for M1 rejects the whole row, while M1 with an empty
                    // weightentry passes.
                    if(!coProductNumbers.contains(materialNumber)) {
                        JSONArray weightentry = jsonObject.getJSONArray("weightentry");
                        if(weightentry != null && weightentry.size() > 0){
                            logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("导入的产品组数据编码 %1$s，不存在产品“%2$s”的数据并且产品类型为联产品，请检查。","ProductGroupDetailImportOp_8","macc-cad-opplugin", new Object[0]), number,materialNumber)).fail();
                            iterator.remove();
                            flagContinue = true;
                            break;
                        }
                    }
                }
            }
            if(flagContinue){
                continue;
            }
            DynamicObject onlyDataOrg = onlyData.getDynamicObject("createorg");
            // The stored creating org drives both the permission check and the header comparison
            // below, so a record without one is rejected.
            if(onlyDataOrg == null){
                logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("需要导入更新的数据未填写创建组织，请检查。","ProductGroupDetailImportOp_4","macc-cad-opplugin", new Object[0]))).fail();
                iterator.remove();
                continue;
            }
            String orgnumber = onlyDataOrg.getString("number");
            Long onlyDataOrgId = (Long) onlyDataOrg.getPkValue();
            if(hasNoOrgPermission(permOrgIds,onlyDataOrgId)){
                logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("用户没有组织“%s”的权限，请检查。","ProductGroupDetailImportOp_5","macc-cad-opplugin", new Object[0]), orgnumber)).fail();
                iterator.remove();
                continue;
            }

            // the creating org is taken from the existing data and may not be changed
            JSONObject createorg = data.getJSONObject("createorg");
            // When the row omits the org, it is filled in by number from the stored record, so the
            // save keeps the existing org; a supplied org must have exactly that number, otherwise
            // the row is rejected.
            if(createorg == null){
                createorg = new JSONObject();
                createorg.put("importprop", "number");
                createorg.put("number", orgnumber);
                data.put("createorg", createorg);
            }else{
                String orgnum = createorg.getString("number");
                if(orgnum == null || !orgnum.equals(orgnumber)){
                    logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("覆盖导入无法修改单据头的创建组织，请检查。","ProductGroupDetailImportOp_6","macc-cad-opplugin", new Object[0]))).fail();
                    iterator.remove();
                    continue;
                }
            }

            // only groups with grouptype "1" are supported
            if(!"1".equals(onlyData.get("grouptype"))){
                logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("导入失败，联产品分配权重明细导入，只支持导入分组依据为“主联副”的数据，请检查。","ProductGroupDetailImportOp_7","macc-cad-opplugin", new Object[0]))).fail();
                iterator.remove();
                continue;
            }
            // Reached only when every check has passed; each entry is marked before the platform
            // saves the row.
            for (int i = 0; i < entryentity.size(); i++) {
                JSONObject jsonObject = entryentity.getJSONObject(i);
                jsonObject.put("importtype", "w");
            }
        }
    }

    /**
     * Returns true if the user has no permission for the given org.
     */
    private boolean hasNoOrgPermission(List<Long> permOrgIds, Long onlyDataOrgId) {
         // A null org id always counts as no permission, and an empty permission list lets any
         // non-null org pass; otherwise the org must be in the list, so a list of 10 and 20 gives
         // true for org 30 and false for org 20.
         if(onlyDataOrgId == null || (!CollectionUtils.isEmpty(permOrgIds) && !permOrgIds.contains(onlyDataOrgId))) {
             return true;
         }
        return false;
    }

}
