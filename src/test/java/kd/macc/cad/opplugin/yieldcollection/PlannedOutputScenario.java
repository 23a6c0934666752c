/*
 * Seeds one scenario for both import tests. ORG1 (100) and ORG2 (101) are the orgs and CA01 (200)
 * is the cost account. Cost centers CC01 (300) and CC02 (301) both belong to ORG1, which has
 * multifactory set. Rule PZ ties CC01 to CA01 and rule RO ties CC02 to CA01. Cost objects CO-1
 * (10) and CO-2 (11) sit under CC01 and CC02. The text ends with a comma inside the open JSON
 * object, so appending the "steps" part closes it into one document.
 */
package kd.macc.cad.opplugin.yieldcollection;

/** The records the planned output bill import tests share: orgs, a cost account, cost centers, rules, cost objects. */
final class PlannedOutputScenario {
	/** The scenario's opening "data" part; the test adds its "steps". */
	static final String DATA = """
				{"data": {"bos_org": [{"id": 100, "number": "ORG1", "status": "C", "enable": true}, {"id": 101, "number": "ORG2", "status": "C", "enable": true}],
				  "cal_bd_costaccount": [{"id": 200, "number": "CA01", "enable": true}],
				  "bos_costcenter": [{"id": 300, "number": "CC01", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4},
				    {"id": 301, "number": "CC02", "accountorg": "@bos_org:100", "enable": true, "orgduty": 4}],
				  "cad_sysparam": [{"id": 1, "org": "@bos_org:100", "multifactory": true}],
				  "cad_costobjectrule": [{"id": 1, "biztype": "PZ", "accountorg": "@bos_org:100", "costcenter": "@bos_costcenter:300", "costaccount": "@cal_bd_costaccount:200", "status": "C", "enable": true},
				    {"id": 2, "biztype": "RO", "accountorg": "@bos_org:100", "costcenter": "@bos_costcenter:301", "costaccount": "@cal_bd_costaccount:200", "status": "C", "enable": true}],
				  "cad_costobject": [{"id": 10, "billno": "CO-1", "costcenter": "@bos_costcenter:300"}, {"id": 11, "billno": "CO-2", "costcenter": "@bos_costcenter:301"}]},""";

	private PlannedOutputScenario() {
	}
}
