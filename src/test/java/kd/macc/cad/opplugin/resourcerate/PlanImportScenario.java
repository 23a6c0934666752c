/*
 * Builds the JSON scenario that the plan import tests hand to Host.run. The base data holds one
 * org, one calendar policy with periodtype 400, one cost account, period 2024-01, one cost center
 * and one plan scheme, followed by one import step. Placeholders are filled by plain string
 * replacement.
 */
package kd.macc.cad.opplugin.resourcerate;

/** The scenario the plan importers' tests share: an org with its cost account, period, cost center and plan scheme. */
final class PlanImportScenario {
	/** The head of an import row: the org, cost account, cost center, plan scheme and (then) the period number. */
	private static final String HEAD = "\"org\": {\"number\": \"O1\"}, \"costaccount\": {\"number\": \"CA1\"}, "
			+ "\"costcenter\": {\"number\": \"CC1\"}, \"planscheme\": {\"number\": \"PS1\"}, \"period\": {\"importprop\": \"number\", \"number\"";

	private PlanImportScenario() {
	}

	/** The shared records plus more periods and records, and one import of the rows ($H stands for a row's head). */
	static String of(String morePeriods, String moreData, String entity, String rows) {
		// morePeriods and moreData are pasted after the last period and after the last data array,
		// so they must begin with a comma. $H is replaced last because the rows inserted for $R
		// contain it. HEAD stops at the period's number key, so a row puts the period number right
		// after $H.
		return """
				{"context": {"permOrgs": [100]}, "data": {"bos_org": [{"id": 100, "number": "O1", "name": "Org1", "duties": "10"}],
				 "cal_bd_calpolicy": [{"id": 300, "periodtype": 400}],
				 "cal_bd_costaccount": [{"id": 200, "number": "CA1", "calpolicy": 300, "calorg": 100, "enable": true}],
				 "bd_period": [{"id": 500, "number": "2024-01", "periodtype": 400, "begindate": "2024-01-01", "enddate": "2024-01-31"}$P],
				 "bos_orgduty": [{"id": 1, "number": "1"}],
				 "bos_costcenter": [{"id": 700, "number": "CC1", "accountorg": "@bos_org:100", "orgduty": "@bos_orgduty:1"}],
				 "cad_planscheme": [{"id": 800, "number": "PS1", "costaccount": "@cal_bd_costaccount:200", "enable": true}]$D},
				 "steps": [{"import": "$E", "rows": [$R]}]}""".replace("$P", morePeriods).replace("$D", moreData)
				.replace("$E", entity).replace("$R", rows).replace("$H", HEAD);
	}
}
