/*
 * Audit operation plug-in for material cost records (cad_matcostinfo). Its inline validator adds
 * no errors. It only picks enabled records in status B whose cost type is not type 1 and loads
 * them into the shared effectMatCosts list. endOperationTransaction stamps auditor, audit time and
 * default effective and expiry dates on each entity in status C, then saves them. For the picked
 * records that are among them, it builds cad_calceffectiveresult records. The validator must run
 * before endOperationTransaction, because effectMatCosts is the only input to
 * updateCalcEffectiveResult.
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

public class MatCostAuditOpPlugin extends AbstractOperationServicePlugIn {

    /** The material costs the validator picks; their effective results are written once their audit went through. */
    private final List<DynamicObject> effectMatCosts = new ArrayList<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These are the only fields the validator and endOperationTransaction read from the
        // operation's own entities. Full records are reloaded wherever more is needed.
        fieldKeys.add("costtype");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Besides checking, this validator picks the qualifying material costs, whose
        // cad_calceffectiveresult records endOperationTransaction writes.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                Set<Long> ids = new HashSet<>(16);
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject matInfo = dataEntity.getDataEntity();
                    String type = matInfo.getString("costtype.type");
                    // Records whose cost type has type 1 are left out, even when they are enabled
                    // and in status B.
                    if ("1".equals(type)) {
                        continue;
                    }
                    // Status is read here as B, while endOperationTransaction later looks for C on
                    // the same entities.
                    if ("B".equals(matInfo.getString("status")) && "1".equals(matInfo.getString("enable"))) {
                        ids.add(matInfo.getLong("id"));
                    }
                }
                // With nothing picked, no load is issued and effectMatCosts stays as it was.
                if (ids.size() == 0) {
                    return;
                }
                // Loaded with the whole cad_matcostinfo type, because updateCalcEffectiveResult
                // reads references and entry rows that onPreparePropertys did not request.
                DynamicObject[] materialCost =
                        BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
                effectMatCosts.addAll(Arrays.asList(materialCost));
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // The current user becomes the auditor, and the single timestamp dTime is shared by every
        // record in the batch.
        Long auditorId = Long.valueOf(RequestContext.get().getUserId());
        Date dTime = TimeServiceHelper.now();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject data : datas) {
            // Entities in any status other than C are not stamped and get no effective result.
            if ("C".equals(data.getString("status"))) {
                ids.add(data.getLong("id"));
            }
        }
        // Returning here also skips updateCalcEffectiveResult, so picked records that did not
        // reach status C produce nothing.
        if (ids.size() == 0) {
            return;
        }
        // Reloaded in full, so the save keeps every other field while setting the audit stamps.
        DynamicObject[] materialCost =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
        for (DynamicObject mat : materialCost) {
            mat.set("auditor", auditorId);
            mat.set("audittime", dTime);
            // Effective and expiry dates are reset to the DateUtils defaults on every audit,
            // replacing any dates the record held.
            mat.set("effectdate", DateUtils.getDefaultEffectDate());
            mat.set("expdate", DateUtils.getDeFaultExpDate());
        }
        SaveServiceHelper.save(materialCost);
        // Effective results are written only for the picked material costs that were audited.
        effectMatCosts.removeIf(mat -> !ids.contains(mat.getLong("id")));
        updateCalcEffectiveResult(effectMatCosts.toArray(new DynamicObject[0]));
    }

    /**
     * 维护到计算有效结果表中.
     *
     * @param matCost the mat cost
     */
    protected void updateCalcEffectiveResult(DynamicObject[] matCost) {
        // Builds one cad_calceffectiveresult per material cost and saves them all in one call. An
        // empty array leaves calcResult empty, so the size check below skips the save.
        List<DynamicObject> calcResult = new ArrayList<>(16);
        for (DynamicObject mat : matCost) {
            DynamicObject calcEffectiveResult =
                    BusinessDataServiceHelper.newDynamicObject("cad_calceffectiveresult");
            // The result takes the material cost's primary key as its own id, pairing each result
            // with its material cost.
            calcEffectiveResult.set("id",mat.getPkValue());
            calcEffectiveResult.set("effectdate", DateUtils.getDefaultEffectDate());
            calcEffectiveResult.set("expdate", DateUtils.getDeFaultExpDate());
            calcEffectiveResult.set("costtype", mat.getLong("costtype.id"));
            // The material is stored by its masterid rather than by its own id.
            calcEffectiveResult.set("material", mat.getLong("material.masterid"));
            calcEffectiveResult.set("auxproperty", mat.getLong("auxpty.id"));
            calcEffectiveResult.set("matvers", mat.getLong("matversion.id"));
            calcEffectiveResult.set("bom", mat.getLong("bom.id"));
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));
            // ismaindata is set with the number 1, while isleaf is set with the string "1".
            calcEffectiveResult.set("ismaindata", 1);
            calcEffectiveResult.set("isleaf", "1");
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));
            DynamicObjectCollection calEntry = calcEffectiveResult.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection matEntry = mat.getDynamicObjectCollection("entryentity");
            for (DynamicObject matEn : matEntry) {
                DynamicObject entry = calEntry.addNew();
                entry.set("element", matEn.getLong("element.id"));
                entry.set("subelement", matEn.getLong("subelement.id"));
                // Each cost element row becomes one entry with quantity 1 and standardcost used as
                // both price and standard price. For example, a row with standardcost 12.50 gives
                // qty 1, price 12.50 and stdprice 12.50.
                entry.set("qty", BigDecimal.ONE);
                entry.set("price", matEn.getBigDecimal("standardcost"));
                entry.set("stdprice", matEn.getBigDecimal("standardcost"));
                entry.set("datatype", "2");
            }
            calcResult.add(calcEffectiveResult);
        }
        if (calcResult.size() > 0) {
            SaveServiceHelper.save(calcResult.toArray(new DynamicObject[0]));
        }
    }
}
