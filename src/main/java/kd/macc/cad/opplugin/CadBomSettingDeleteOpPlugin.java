/*
 * Operation plugin for deleting BOM settings. onPreparePropertys loads the cost type, keycol and
 * number fields, and onAddValidators registers no validators. getHasResKeyCols queries
 * cad_calcsimulationresult for one cost type and a set of keycol values, then returns the keycol
 * values that have at least one result row.
 */
package kd.macc.cad.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadBomSettingDeleteOpPlugin extends AbstractOperationServicePlugIn {
    public CadBomSettingDeleteOpPlugin() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("keycol");
        fieldKeys.add("number");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * Returns the subset of keyCols found in result rows for the cost type. Repeated rows collapse
     * in the set, and with no matching rows the set is empty.
     */
    private Set<String> getHasResKeyCols(Long costtypeId, Set<String> keyCols) {
        Set<String> hasResKeyCols = new HashSet<>(16);
        QFilter filter = new QFilter("costtype", "=", costtypeId);
        filter.and(new QFilter("keycol", "in", keyCols));
        DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult", "keycol", new QFilter[]{filter});
        Iterator<DynamicObject> iterator = results.iterator();

        while(iterator.hasNext()) {
            DynamicObject result = iterator.next();
            String keycol = result.getString("keycol");
            hasResKeyCols.add(keycol);
        }

        return hasResKeyCols;
    }
}
