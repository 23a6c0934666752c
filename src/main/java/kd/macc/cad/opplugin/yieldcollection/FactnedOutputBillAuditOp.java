/*
 * Runs when finished output collection bills ("cad_factnedoutputbill") are audited. A validator
 * rejects bills with appnum "sca" that have no cost entries. After the transaction, bills with no
 * source bill get their audit date copied into srcauditdate. Then, for "sca" bills sourced from
 * "im_mdc_omcmplinbill", cost types and audited outsource prices are looked up per org and cost
 * account, and priced resource absorb bills are saved. Last, settlement difference bills are
 * created, settled and saved for each collection cost account with process cost enabled.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class FactnedOutputBillAuditOp extends AbstractOperationServicePlugIn {

	private Log logger = LogFactory.getLog(FactnedOutputBillAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are added so they are loaded on the entities that the validator and
		// endOperationTransaction read; appnum and entrycost feed the validator, and the others
		// feed the absorb and difference steps.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("srcauditdate");
		fieldKeys.add("auditdate");
		fieldKeys.add("sourcebill");
		fieldKeys.add("entrycost");
		fieldKeys.add("appnum");
		fieldKeys.add("srcbilltype");
		fieldKeys.add("manuorg");
		fieldKeys.add("org");
		fieldKeys.add("collcostaccount");
		fieldKeys.add("grporg");
		fieldKeys.add("grpcostacccount");
		fieldKeys.add("cropcostaccount");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject factnedObject = extendedDataEntity.getDataEntity();
					String appNum = factnedObject.getString("appnum");
					// Only bills with appnum "sca" need cost entries; bills with any other appnum
					// pass this check.
					if ("sca".equals(appNum)) {
						DynamicObjectCollection entryCost = factnedObject.getDynamicObjectCollection("entrycost");
						if (entryCost == null || entryCost.size() == 0) {
							String message = ResManager.loadResFormat(
									ResManager.loadKDString("成本信息不能为空。", "FactnedOutputBillAuditOp_0", "macc-cad-opplugin",
											new Object[0]),
									"BaseSettingSaveOpValidate_1", "macc-cad-opplugin", new Object[0]);
							addErrorMessage(extendedDataEntity, message);
							continue;
						}
					}
				}
			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Sets keep each bill id once even if the batch repeats a bill.
		Set<Long> wwFinishIds = new HashSet<>(16);
		Set<Long> factIds = new HashSet<>(16);
		List<Long> billIds = new ArrayList<>(10);
		List<Long> manuOrgs = new ArrayList<Long>();
		// The appnum is taken from the first bill in the batch that has one; the org and cost
		// accounts are read from each bill below.
		String appNum = "";
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			if (CadEmptyUtils.isEmpty(appNum)) {
				appNum = dataEntity.getString("appnum");
			}
			long srcBillId = dataEntity.getLong("sourcebill");
			// A source bill id of 0 counts as empty, so only such bills get srcauditdate filled in
			// below.
			if (CadEmptyUtils.isEmpty(srcBillId)) {
				factIds.add(dataEntity.getLong("id"));
			}
			billIds.add(dataEntity.getLong("id"));
			String srcbilltype = dataEntity.getString("srcbilltype.number");
			// The manufacturing orgs of all outsource-completion bills go into one shared list, so
			// cost types are looked up for every such org; each bill later keeps only the cost
			// types for its own manuorg.
			if ("im_mdc_omcmplinbill".equals(srcbilltype)) {
				wwFinishIds.add(dataEntity.getLong("id"));
				long manuOrgId = dataEntity.getLong("manuorg.id");
				if (!CadEmptyUtils.isEmpty(manuOrgId)) {
					manuOrgs.add(manuOrgId);
				}
			}
		}

		if (!factIds.isEmpty()) {
			// The bills are loaded again and srcauditdate is set from auditdate; this update must
			// run before the absorb step, which checks prices against srcauditdate.
			DynamicObject[] facts = BusinessDataServiceHelper.load(factIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cad_factnedoutputbill"));
			for (DynamicObject fact : facts) {
				fact.set("srcauditdate", fact.getDate("auditdate"));
			}
			SaveServiceHelper.update(facts);
		}

		if (!wwFinishIds.isEmpty() && "sca".equals(appNum)) {
			// The bills are reloaded here so that the srcauditdate written just above is the value
			// read when checking price dates.
			DynamicObject[] finishs = BusinessDataServiceHelper.load(wwFinishIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cad_factnedoutputbill"));

			List<DynamicObject> outPutAbsorbList = new ArrayList<>(10);
			// Cost types and prices are looked up once for each org and cost accounts of the bills.
			Map<String, Map<String, Long>> accountsCostType = new HashMap<>(8);
			Map<String, Map<Long, Map<Long, Set<OutSourcePrice>>>> accountsOutPrice = new HashMap<>(8);
			for (DynamicObject finish : finishs) {
				// Keys are "org-costaccount-manuorg", for example "100-200-0", where 0 means no
				// manufacturing org was given, from this bill's own org and cost accounts. putAll
				// replaces an entry only when org, account and manuorg all match.
				Long orgId = finish.getLong("org.id");
				Long collCostAccountId = finish.getLong("collcostaccount.id");
				Long cropCostAccountId = finish.getLong("cropcostaccount.id");
				Long grpOrgId = finish.getLong("grporg.id");
				Long grpCostAccountId = finish.getLong("grpcostacccount.id");
				// Bills that share all five ids reuse one cost-type lookup and one price lookup
				// through the two caches.
				String accountsKey = orgId + "-" + collCostAccountId + "-" + cropCostAccountId + "-" + grpOrgId + "-" + grpCostAccountId;
				Map<String, Long> accountManuOrgCostType = accountsCostType.computeIfAbsent(accountsKey, k -> {
					// Cost types come first from the collection account, then from the crop
					// account and the group org's account when those ids are non-zero.
					Map<String, Long> costTypes = getAccountManuOrgCostType(orgId, collCostAccountId, manuOrgs);
					if (!CadEmptyUtils.isEmpty(cropCostAccountId)) {
						costTypes.putAll(getAccountManuOrgCostType(orgId, cropCostAccountId, manuOrgs));
					}

					if (!CadEmptyUtils.isEmpty(grpCostAccountId)) {
						costTypes.putAll(getAccountManuOrgCostType(grpOrgId, grpCostAccountId, manuOrgs));
					}
					return costTypes;
				});

				// Prices are cached under the same key, so each set of cost types is queried only
				// once per batch.
				Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = accountsOutPrice.computeIfAbsent(
						accountsKey, k -> getOutPriceMap(accountManuOrgCostType));
				// keycolid becomes the first non-zero entrykeycolid among the cost entries, or
				// stays 0 when none is set; it selects which price set is used.
				Long keycolid = 0L;
				DynamicObjectCollection entrycost = finish.getDynamicObjectCollection("entrycost");
				for (DynamicObject entryDyn : entrycost) {
					keycolid = entryDyn.getLong("entrykeycolid.id");
					if (!CadEmptyUtils.isEmpty(keycolid)) {
						break;
					}
				}
				// Each cost-type entry can yield its own absorb bill, so one output bill may
				// produce several absorb bills under different orgs or accounts.
				for (Map.Entry<String, Long> ele : accountManuOrgCostType.entrySet()) {
					// The key is split back into its ids: for example "100-200-0" gives org 100,
					// cost account 200 and manuorg 0.
					String[] split = ele.getKey().split("-");
					Long org = Long.valueOf(split[0]);
					Long costaccount = Long.valueOf(split[1]);
					Long manuorg = Long.valueOf(split[2]);
					// Entries with manuorg 0 apply to every bill; entries for any other manuorg
					// are skipped unless it is this bill's manuorg.
					if (manuorg != 0 && !manuorg.equals(finish.getLong("manuorg.id"))) {
						continue;
					}
					Long costtype = ele.getValue();
					// This is never null, because getOutPriceMap puts a map for every cost type
					// value. computeIfAbsent adds an empty set when no price has this keycolid.
					Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
					Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid,
							v -> new HashSet<>(16));
					// The output bill's entryentity is passed on because the absorb bill takes its
					// cost object from the first row of that entryentity.
					DynamicObject resourceAbsorb = buildResourceAbsorbBill(finish,
							finish.getDynamicObjectCollection("entryentity"), org, costaccount, outSourcePrices);
					// An absorb bill gets entries only when some price is in effect on
					// srcauditdate, so bills without a matching price are not saved.
					if (!resourceAbsorb.getDynamicObjectCollection("entryentity").isEmpty()) {
						outPutAbsorbList.add(resourceAbsorb);
					}
				}
			}
			if (!outPutAbsorbList.isEmpty()) {
				SaveServiceHelper.save(outPutAbsorbList.toArray(new DynamicObject[0]));
			}
		}

		// Settlement difference bills are built for the bills of each collection cost account that
		// has process cost enabled, grouped by that account.
		if ("sca".equals(appNum)) {
			// This step reloads every bill in the batch, not only the outsource-completion bills
			// used above.
			DynamicObject[] finishs = BusinessDataServiceHelper.load(billIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cad_factnedoutputbill"));

			// Bills are grouped by collection cost account because process cost is enabled per
			// account and the difference helpers take one account with its bills.
			Map<Long, List<DynamicObject>> costaccountDyns = new HashMap<>(10);
			for (DynamicObject dyn : finishs) {
				costaccountDyns.computeIfAbsent(dyn.getLong("collcostaccount.id"), t -> new ArrayList<>()).add(dyn);
			}
			for (Map.Entry<Long, List<DynamicObject>> entry : costaccountDyns.entrySet()) {
				if (!ProcessCostHelper.isEnableProcessCost(entry.getKey())) {
					continue;
				}
				List<DynamicObject> hasDiffBills = new ArrayList<>(10);
				List<String> tipMsgs = new ArrayList<>(10);
				List<DynamicObject> factDiffDyns = ScaCalcDiffSendCalHelper.createFactOffsetDiff(entry.getKey(),
						entry.getValue(), hasDiffBills, tipMsgs);
				logger.info("完工产量归集单-生成完工结算差异单：{}", factDiffDyns.size());
				if (factDiffDyns.isEmpty()) {
					continue;
				}
				// 差异自动结算
				ScaCalcDiffSendCalHelper.finishDiffSendCal(entry.getKey(), factDiffDyns);
				// The entity type is taken from the first difference bill; the list is not empty
				// here because empty lists were skipped above.
				SaveServiceHelper.save(factDiffDyns.get(0).getDataEntityType(),
						factDiffDyns.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 构建资源分摊单
	 */
	protected DynamicObject buildResourceAbsorbBill(DynamicObject factned,
			DynamicObjectCollection entryentity, Long org, Long costaccount,
			Set<OutSourcePrice> outSourcePrices) {

		// Currency, amount precision and current period are read from the system control entry for
		// the target cost account.
		DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.calpolicy.currency currency,entry.calpolicy.currency.amtprecision amtprecision,entry.currentperiod currentperiod",
				new QFilter("entry.costaccount", "=", costaccount).toArray());
		DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
		// The output bill number is used both as the absorb bill's own number and as outputbillno.
		resourceAbsorb.set("billno", factned.getString("billno"));
		resourceAbsorb.set("org", org);
		resourceAbsorb.set("costaccount", costaccount);
		resourceAbsorb.set("costcenter", factned.getLong("costcenter.id"));
		// The period is the one containing the output bill's bookdate in the target cost account's
		// calendar.
		resourceAbsorb.set("period", PeriodHelper.getPeriodByDate(factned.getDate("bookdate"), costaccount).getLong("id"));
		resourceAbsorb.set("currency", costAccountDO.getLong("currency"));
		resourceAbsorb.set("sourcetype", "F");
		resourceAbsorb.set("outputbillno", factned.getString("billno"));
		resourceAbsorb.set("businessdate", factned.getDate("bizdate"));
		resourceAbsorb.set("bookdate", factned.getDate("bookdate"));
		resourceAbsorb.set("costobject", entryentity.get(0).getLong("costobject.id"));
		resourceAbsorb.set("sourcebill", factned.getLong("id"));
		resourceAbsorb.set("sourcebillentry", 0L);
		resourceAbsorb.set("material", factned.getLong("material.id"));
		resourceAbsorb.set("auxpty", factned.getLong("auxpty.id"));
		resourceAbsorb.set("creator", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("modifier", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("auditor", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("createtime", TimeServiceHelper.now());
		resourceAbsorb.set("modifytime", TimeServiceHelper.now());
		resourceAbsorb.set("auditdate", TimeServiceHelper.now());
		// The bill is saved with auditor and audit date already filled in; "C" is also the status
		// that getOutPriceMap requires of prices.
		resourceAbsorb.set("billstatus", "C");
		Date srcAuditDate = factned.getDate("srcauditdate");
		DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
		// A price applies when its effect date is on or before srcauditdate and its expiry date is
		// after it, so the expiry day is not included.
		for (OutSourcePrice materialPrice : outSourcePrices) {
			if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime()
					&& srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
				BigDecimal qty = factned.getBigDecimal("completeqty");
				BigDecimal unitPrice = materialPrice.getPrice();
				int amtprecision = costAccountDO.getInt("amtprecision");
				// Amount is price times completeqty, rounded half up to the account precision; for
				// example 2.345 × 3 = 7.035 becomes 7.04 at precision 2.
				BigDecimal amount = unitPrice.multiply(qty).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
				long element = materialPrice.getElement();
				long subElement = materialPrice.getSubElement();
				// keycol and keycolid go on the header, so with several matching prices the last
				// one in set order is kept.
				resourceAbsorb.set("keycol", materialPrice.getKeycol());
				resourceAbsorb.set("keycolid", materialPrice.getKeycolid());
				// 组装资源分摊单
				DynamicObject raEntry = entryEntity.addNew();
				raEntry.set("element", element);
				raEntry.set("subelement", subElement);
				raEntry.set("qty", qty);
				raEntry.set("unitprice", unitPrice);
				raEntry.set("amount", amount);
				raEntry.set("baseunit", factned.getLong("baseunit.id"));
			}
		}
		return resourceAbsorb;
	}

	/**
	 * Maps "org-account-manuorg" to a cost type. For org 100, account 200 and manuorgs [5, 6] the
	 * keys are "100-200-5" and "100-200-6". With no manuorgs the lookup passes null and the key
	 * ends in 0. Combinations without a cost type are left out, so the map may be empty.
	 */
	private Map<String, Long> getAccountManuOrgCostType(Long orgId, Long costAccount, List<Long> manuOrgs) {
		Map<String, Long> accountManuorgAndCosttype = new HashMap<String, Long>();

		if (!manuOrgs.isEmpty()) {
			for (Long manuOrg : manuOrgs) {
				Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccount, orgId, manuOrg);
				if (costtypeId != null) {
					accountManuorgAndCosttype.put(orgId + "-" + costAccount + "-" + manuOrg, costtypeId);
				}
			}
		} else {
			Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccount, orgId, null);
			if (costtypeId != null) {
				accountManuorgAndCosttype.put(orgId + "-" + costAccount + "-" + 0, costtypeId);
			}
		}

		return accountManuorgAndCosttype;
	}

	/**
	 * Builds, for each cost type, a map from keycolid to the outsource prices with status "C".
	 * Each price row adds its header price with type 1. When the row has an extended element, it
	 * also adds that element with its amount as the price and type 2.
	 */
	private Map<Long, Map<Long, Set<OutSourcePrice>>> getOutPriceMap(Map<String, Long> accountManuorgAndCosttype) {

		Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);
		for (Long costtype : accountManuorgAndCosttype.values()) {
			QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costtype);
			// Selecting entryentity fields returns one row per extended-element entry, so the same
			// header price can be read once per entry.
			DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
					"id,material,element,subelement,price,effectdate,expdate,keycol,keycolid,"
							+ "entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount",
					new QFilter[] { filter });
			Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
			for (DynamicObject outPriceDO : allOutSourcePrice) {
				long material = outPriceDO.getLong("material");
				Long keycolid = outPriceDO.getLong("keycolid");
				Set<OutSourcePrice> set = map.computeIfAbsent(keycolid, s -> new HashSet<>());

				Long element = outPriceDO.getLong("element");
				Long subElement = outPriceDO.getLong("subelement");
				BigDecimal price = outPriceDO.getBigDecimal("price");
				Date effectDate = outPriceDO.getDate("effectdate");
				Date expDate = outPriceDO.getDate("expdate");
				String keycol = outPriceDO.getString("keycol");
				OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price, effectDate,
						expDate, keycol, keycolid);
				set.add(outSource);

				Long extElement = outPriceDO.getLong("extelement");
				if (CadEmptyUtils.isEmpty(extElement)) {
					continue;
				}
				Long extSubElement = outPriceDO.getLong("extsubelement");
				BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
				OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement, extSubElement, extPrice,
						effectDate, expDate, keycol, keycolid);
				set.add(extOutPrice);
			}
			// When several keys map to the same cost type, its prices are queried again and the
			// map entry is overwritten with the same data.
			costtypeAndMaterialAndOutPrice.put(costtype, map);
		}
		return costtypeAndMaterialAndOutPrice;
	}

}
