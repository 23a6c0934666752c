/*
 * Audits material-cost records and checks that only records whose cost type has type "2" get
 * copied into effective-result rows. All audited records get the default expiry and status "C". A
 * second test runs only the plugin's first validator and shows that no result rows are written at
 * that stage.
 */
package kd.macc.cad.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.macc.cad.common.utils.DateUtils;

class MatCostAuditOpPluginTest {
	@Test
	void copiesAuditedCostsToEffectiveResults() {
		// The context fixes the user and the current date. Cost type 10 has type "2" and cost type
		// 11 has type "1". Record 3 uses type 11 and has no entry rows.
		List<Host.StepResult> r = Host.run("""
				{"context": {"user": 7, "now": "2024-06-01"},
				 "data": {"cad_costtype": [{"id": 10, "type": "2"}, {"id": 11, "type": "1"}],
				  "bd_material": [{"id": 20, "masterid": 20}, {"id": 21, "masterid": 21}],
				  "cad_matcostinfo": [
				   {"id": 1, "status": "B", "enable": "1", "costtype": "@cad_costtype:10", "material": "@bd_material:20",
				    "entryentity": [{"element": 1, "subelement": 2, "standardcost": 12.50}]},
				   {"id": 2, "status": "B", "enable": "1", "costtype": "@cad_costtype:10", "material": "@bd_material:21",
				    "entryentity": [{"element": 1, "subelement": 2, "standardcost": 3.00}, {"element": 1, "subelement": 3, "standardcost": 4.25}]},
				   {"id": 3, "status": "B", "enable": "1", "costtype": "@cad_costtype:11", "material": "@bd_material:20"}]},
				 "steps": [{"op": "audit", "entity": "cad_matcostinfo", "ids": [1, 2, 3]}]}""");
		// All three audits succeed, including the one that produces no effective result.
		assertEquals(List.of(1L, 2L, 3L), r.get(0).successIds);
		// Records 1 and 2 each give one result row; record 3, on the type "1" cost type, gives
		// none.
		assertEquals(2, Store.rows("cad_calceffectiveresult").size());
		assertEquals(21L, Store.stored("cad_calceffectiveresult", 2L).getLong("material"));
		// The second entry of result 2 carries standardcost 4.25 as stdprice, so the entry rows
		// keep their order.
		assertEquals(new BigDecimal("4.25"), Store.stored("cad_calceffectiveresult", 2L)
				.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("stdprice"));
		// Record 3 still gets the default expiry date and status "C", though no result row was
		// written for it.
		assertEquals(DateUtils.getDeFaultExpDate(), Store.stored("cad_matcostinfo", 3L).getDate("expdate"));
		assertEquals("C", Store.stored("cad_matcostinfo", 3L).getString("status"));
	}

	@Test
	void validationAloneWritesNoEffectiveResult() {
		// This run only seeds one auditable record; it has no steps.
		Host.run("""
				{"data": {"cad_costtype": [{"id": 10, "type": "2"}], "bd_material": [{"id": 20, "masterid": 20}],
				  "cad_matcostinfo": [{"id": 1, "status": "B", "enable": "1", "costtype": "@cad_costtype:10", "material": "@bd_material:20"}]}}""");
		List<AbstractValidator> validators = new ArrayList<>();
		// The plugin is asked for its validators directly, and the first one is initialized on the
		// stored record with operation key "audit".
		new MatCostAuditOpPlugin().onAddValidators(new AddValidatorsEventArgs(validators));
		validators.get(0).initialize("cad_matcostinfo", "audit", "审核", OperateOption.create(),
				new ExtendedDataEntity[] {new ExtendedDataEntity(Store.stored("cad_matcostinfo", 1L), 0)});
		validators.get(0).validate();
		// another validator or step may still refuse the audit
		assertEquals(0, Store.rows("cad_calceffectiveresult").size());
	}
}
