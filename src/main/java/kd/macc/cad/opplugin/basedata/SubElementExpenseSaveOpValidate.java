/*
 * Save validator for mappings between sub-elements and expense items, running two independent
 * checks on each bill. The element/sub-element pair must exist in cad_elementdetail. The
 * org/app/expense-item key must be unique both among stored records of the same entity and among
 * the bills in this save batch. Both checks can add a message to the same bill.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 子要素与费用项目对应关系保存校验：成本要素与成本子要素须有关联关系；同一核算组织、应用下，
 * 一个费用项目只能对应一个成本子要素。
 */
public class SubElementExpenseSaveOpValidate extends AbstractValidator {

	@Override
	public void validate() {
		Set<String> expenseKeys = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject item = dataEntity.getDataEntity();
			long element = item.getLong("element.id");
			long subElement = item.getLong("subelement.id");
			// A zero element id is boxed to Long and counts as empty, so the pairing check is
			// skipped when no element is set.
			if (!CadEmptyUtils.isEmpty(element) && !QueryServiceHelper.exists("cad_elementdetail",
					new QFilter("element", "=", element).and("subelement", "=", subElement).toArray())) {
				addErrorMessage(dataEntity, ResManager.loadKDString("成本要素与成本子要素没有关联关系。",
						"ResourceRateSaveOpValidate_2", "macc-cad-opplugin"));
			}

			long org = item.getLong("org.id");
			String appNum = item.getString("appnum");
			long expenseItem = item.getLong("expenseitem.id");
			// Uniqueness is per org and application, so the same expense item under another org or
			// application passes.
			QFilter filter = new QFilter("org", "=", org);
			filter.and("appnum", "=", appNum);
			filter.and("expenseitem", "=", expenseItem);
			// Excluding its own id lets a re-saved record pass the stored check.
			filter.and("id", "!=", item.getLong("id"));
			// 同批保存的单据之间也不能重复
			if (!expenseKeys.add(org + "@" + appNum + "@" + expenseItem)
					|| QueryServiceHelper.exists(item.getDataEntityType().getName(), filter.toArray())) {
				// In the batch test the first bill with a key passes and later bills with the same
				// key fail. The stored query uses the bill's own entity name, so the check follows
				// whichever entity the validator is attached to.
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用项目“%s”已存在对应的成本子要素，请修改。",
						"SubElementExpenseSaveOpValidate_0", "macc-cad-opplugin"), item.getString("expenseitem.number")));
			}
		}
	}
}
