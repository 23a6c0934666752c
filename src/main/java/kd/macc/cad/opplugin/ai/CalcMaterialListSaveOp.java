/*
 * Checks a material list bill before it is saved. onPreparePropertys asks the platform to load the
 * header cost type and the entry fields that the checks read. onAddValidators then registers an
 * inline validator that runs a header check and an entry check for each bill. Every failed rule
 * adds a fatal error to that bill and writes a warning to the log, so a single save can report
 * several problems at once.
 */
package kd.macc.cad.opplugin.ai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * Title: 待卷算物料清单保存操作插件
 * </p>
 * <p>
 * Description: 对待卷算物料清单进行保存前校验
 * </p>
 */
public class CalcMaterialListSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CalcMaterialListSaveOp.class);

	private static final String FIELD_COSTTYPE = "costtype";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FIELD_MATERIAL = "material";
	private static final String FIELD_ORG = "org";
	private static final String FIELD_KEYCOL = "keycol";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Entry fields are named as "entryentity.material" so that the entry rows are loaded with
		// these columns filled; without them the validator would read empty values.
		e.getFieldKeys().add(FIELD_COSTTYPE);
		e.getFieldKeys().add(ENTRY_ENTITY + "." + FIELD_MATERIAL);
		e.getFieldKeys().add(ENTRY_ENTITY + "." + FIELD_ORG);
		e.getFieldKeys().add(ENTRY_ENTITY + "." + FIELD_KEYCOL);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();

				// With no data entities the validator returns without adding any message.
				if (dataEntities == null) {
					return;
				}

				for (ExtendedDataEntity extEntity : dataEntities) {
					DynamicObject bill = extEntity.getDataEntity();

					// 表头校验
					validateHeader(extEntity, bill);

					// 分录校验
					validateEntries(extEntity, bill);
				}
			}

			/**
			 * 校验表头字段
			 */
			private void validateHeader(ExtendedDataEntity extEntity, DynamicObject bill) {

				// 1. 成本类型不能为空
				DynamicObject costType = bill.getDynamicObject(FIELD_COSTTYPE);
				// A reference that is set but has a null primary key counts as empty, the same as
				// a missing one.
				if (costType == null || costType.getPkValue() == null) {
					addFatalErrorMessage(extEntity, ResManager.loadKDString(
							"成本类型不能为空，请选择成本类型后保存。", "CalcMaterialListSaveOp_1",
							"macc-cad-opplugin"));
					logger.warn("待卷算物料清单保存校验失败：成本类型为空");
				}
			}

			/**
			 * 校验分录字段
			 */
			private void validateEntries(ExtendedDataEntity extEntity, DynamicObject bill) {
				DynamicObjectCollection entries = bill
						.getDynamicObjectCollection(ENTRY_ENTITY);
				// A bill with no entry rows passes this check, because no rule here requires at
				// least one row.
				if (entries == null || entries.isEmpty()) {
					return;
				}

				// Rows are counted from 1 in collection order, so the third entry is reported as
				// row 3.
				int rowIndex = 1;
				for (DynamicObject entry : entries) {
					// 2. 物料不能为空
					DynamicObject material = entry.getDynamicObject(FIELD_MATERIAL);
					if (material == null || material.getPkValue() == null) {
						addFatalErrorMessage(extEntity, String.format(
								ResManager.loadKDString("第%1$d行：物料不能为空，请检查分录数据。", "CalcMaterialListSaveOp_2", "macc-cad-opplugin"),
								rowIndex));
						logger.warn("待卷算物料清单保存校验失败：第{}行物料为空", rowIndex);
					}

					// 3. 所属组织不能为空
					DynamicObject org = entry.getDynamicObject(FIELD_ORG);
					if (org == null || org.getPkValue() == null) {
						addFatalErrorMessage(extEntity, String.format(
								ResManager.loadKDString("第%1$d行：所属组织不能为空，请检查分录数据。", "CalcMaterialListSaveOp_3", "macc-cad-opplugin"),
								rowIndex));
						logger.warn("待卷算物料清单保存校验失败：第{}行组织为空", rowIndex);
					}

					// 4. keycol不能为空
					String keycol = entry.getString(FIELD_KEYCOL);
					// A keycol made only of spaces, such as "  ", is treated as empty.
					if (keycol == null || keycol.trim().isEmpty()) {
						addFatalErrorMessage(extEntity, String.format(
								ResManager.loadKDString("第%1$d行：核算维度键（Keycol）不能为空，请检查分录数据。", "CalcMaterialListSaveOp_4",
										"macc-cad-opplugin"),
								rowIndex));
						logger.warn("待卷算物料清单保存校验失败：第{}行keycol为空", rowIndex);
					}

					// The counter goes up only after all three checks, so one row can get up to
					// three messages that share the same number.
					rowIndex++;
				}
			}
		});
	}
}
