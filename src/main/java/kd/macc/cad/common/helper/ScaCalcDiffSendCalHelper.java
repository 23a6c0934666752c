/*
 * Builds finish settlement difference bills from completion output collection bills, then turns
 * the difference bills into saved standard cost difference bills. createFactOffsetDiff only builds
 * objects in memory, each with an id generated up front, and reports through its two output lists.
 * finishDiffSendCal reads each difference bill's id, org, book date and entries, and saves only
 * the standard bills it creates.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工结算差异：按完工产量归集单生成完工结算差异单，并送差异结算。
 */
public class ScaCalcDiffSendCalHelper {

	/**
	 * 为有产出分录的完工产量归集单各生成一张（未保存、已分配id的）完工结算差异单 sca_finishdiffbill，
	 * 源单 sourcebill 为归集单id，分录为归集单产出分录的成本核算对象与完工数量。
	 *
	 * @param hasDiffBills 输出：生成了差异单的归集单
	 * @param tipMsgs      输出：提示信息
	 */
	public static List<DynamicObject> createFactOffsetDiff(Long costAccountId, List<DynamicObject> factBills,
			List<DynamicObject> hasDiffBills, List<String> tipMsgs) {
		List<DynamicObject> diffBills = new ArrayList<>(factBills.size());
		for (DynamicObject fact : factBills) {
			DynamicObjectCollection factEntries = fact.getDynamicObjectCollection("entryentity");
			// A collection bill with no output entries gets no difference bill and is not added to
			// hasDiffBills.
			if (factEntries.isEmpty()) {
				continue;
			}
			DynamicObject diffBill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
			// The id is assigned up front so the standard bills can point at this bill through
			// srcbillid.
			diffBill.set("id", DB.genLongId("t_sca_finishdiffbill"));
			diffBill.set("billno", fact.getString("billno"));
			diffBill.set("org", fact.getLong("org.id"));
			diffBill.set("costaccount", costAccountId);
			diffBill.set("costcenter", fact.getLong("costcenter.id"));
			// The period comes from the book date; when getPeriodByDate finds none it returns
			// null, this line throws, and the rest of the batch is not built.
			diffBill.set("period", PeriodHelper.getPeriodByDate(fact.getDate("bookdate"), costAccountId).getLong("id"));
			diffBill.set("bookdate", fact.getDate("bookdate"));
			diffBill.set("bizdate", fact.getDate("bizdate"));
			diffBill.set("sourcebill", fact.getLong("id"));
			// The voucher number is a single space, which CadEmptyUtils.isEmpty treats as blank.
			diffBill.set("vouchernum", " ");
			diffBill.set("billstatus", "C");
			DynamicObjectCollection diffEntries = diffBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject factEntry : factEntries) {
				DynamicObject diffEntry = diffEntries.addNew();
				diffEntry.set("costobject", factEntry.getLong("costobject.id"));
				// Material and quantity come from the bill header, so every entry of one bill has
				// the same material and completeqty; only the cost object differs per row.
				diffEntry.set("material", fact.getLong("material.id"));
				diffEntry.set("qty", fact.getBigDecimal("completeqty"));
			}
			diffBills.add(diffBill);
			// Fact bills are appended in the same order as their difference bills.
			hasDiffBills.add(fact);
		}
		return diffBills;
	}

	/**
	 * 差异自动结算。结算计算不在本工程中；这里只产生其读者（完工产量归集单反审核）看到的结果：
	 * 每张完工结算差异单一张已审核、未生成凭证的标准成本差异单 cal_stdcostdiffbill，分录 srcbillid 指向差异单。
	 */
	public static void finishDiffSendCal(Long costAccountId, List<DynamicObject> diffBills) {
		// One standard bill per difference bill, in input order; an empty input saves an empty
		// array.
		List<DynamicObject> stdDiffBills = new ArrayList<>(diffBills.size());
		for (DynamicObject diffBill : diffBills) {
			DynamicObject stdDiffBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
			stdDiffBill.set("billno", diffBill.getString("billno"));
			stdDiffBill.set("org", diffBill.getLong("org"));
			stdDiffBill.set("costaccount", costAccountId);
			stdDiffBill.set("bookdate", diffBill.getDate("bookdate"));
			stdDiffBill.set("isvoucher", "0");
			stdDiffBill.set("billstatus", "C");
			DynamicObjectCollection stdEntries = stdDiffBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject diffEntry : diffBill.getDynamicObjectCollection("entryentity")) {
				DynamicObject stdEntry = stdEntries.addNew();
				// Every entry's srcbillid is the difference bill's pre-assigned id, which links
				// the two bills.
				stdEntry.set("srcbillid", diffBill.getLong("id"));
				stdEntry.set("costobject", diffEntry.getLong("costobject"));
				stdEntry.set("qty", diffEntry.getBigDecimal("qty"));
			}
			stdDiffBills.add(stdDiffBill);
		}
		// All standard bills are saved in one call; the difference bills themselves are not saved
		// here.
		SaveServiceHelper.save(stdDiffBills.toArray(new DynamicObject[0]));
	}
}
