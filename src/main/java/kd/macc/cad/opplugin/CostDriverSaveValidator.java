/*
 * Checks cost driver records before they are saved and adds an error message for each rule an
 * entity breaks, so one entity can collect several messages. For each entity, validate checks the
 * process-level setup, the code's format and uniqueness, the complex formula, which switches each
 * allocation class allows, that the switches exclude each other, and the work activity link. For a
 * complex driver, validateDiffAlloc reads the formula in postfix order with a stack of allocation
 * classes. validateNesting then turns codes into ids, and checkNest expands the referenced complex
 * drivers to find a path back to the driver being saved. The fields isComplexNumber and
 * nestedDriverName carry results from one call to the next for the same entity, so those calls
 * must keep their order.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本动因保存事务性校验
 */
public class CostDriverSaveValidator extends AbstractValidator {
	/**
	 * 记录日志的对象
	 */
	private static final Log logger = LogFactory.getLog(CostDriverSaveValidator.class);

	/**
	 * 运算符
	 */
	private static final String OPERATOR = "+-*/()";

	/**
	 * 成本中心级
	 */
	private static final String COSTCENTER = "COSTCENTER";
	
	/**
	 * 成本对象级
	 */
	private static final String COSTOBJECT = "COSTOBJECT";
	
	/**
	 * 成本对象级（主连）
	 */
	private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";

	/**
	 * 物料分类级
	 */
	private static final String MATERIALGROUP = "MATERIALGROUP";
	
	/**
	 * 物料级
	 */
	private static final String MATERIAL = "MATERIAL";

	/**
	 * 数字级
	 */
	private static final String DIGITAL = "DIGITAL";
	
	/**
	 * 工序级
	 */
	private static final String PROCESS = "PROCESS";
	
	/**
	 * 工序级-工序号
	 */
	private static final String OPRNO = "OPRNO";
	
	/**
	 * 工序级-非工序号
	 */
	private static final String NONOPRNO = "NONOPRNO";
	
	/**
	 * Set as a side effect of validateDiffAlloc: true when any operand it looked up for the current
	 * entity matched a cost driver by code. validateNesting reads it, so validateDiffAlloc must run
	 * first for the same entity.
	 */
	private boolean isComplexNumber;

	/**
	 * Set by checkNest, just before it returns true, to the name of the referenced complex driver
	 * whose formula holds the saved driver's id; it is read only after validateNesting returns
	 * true for the same entity.
	 */
	private String nestedDriverName;
	
	/**
	 * 保存成本动因时的校验
	 * @see AbstractValidator#validate()
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject costDriver = dataEntity.getDataEntity();
			boolean isComplex = costDriver.getBoolean("iscomplexcd");
			
			// validateOrg also returns false when the creating org id is empty, so a process-level
			// driver with no org gets this message too.
			if (PROCESS.equals(costDriver.getString("allocclass"))) {
				if (!validateOrg(costDriver.getLong("createorg.id"))) {
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("%s失败，当前核算组织未开启“核算工序成本”。", "CostDriverSaveOpPlugin_19", "macc-cad-opplugin"),
							getOperationName()));
				}
			}
			
			// This check does not depend on the org check above, so a process-level driver can get
			// both messages.
			if (PROCESS.equals(costDriver.getString("allocclass")) && CadEmptyUtils.isEmpty(costDriver.getString("processsettings"))) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%s失败，请填写“工序设置”。", "CostDriverSaveOpPlugin_20", "macc-cad-opplugin"),
						getOperationName()));
			}
			//编码不能以数字开头
			if (isStartingWithDigit(costDriver.getString("number"))) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%s失败，成本动因编码不允许以数字开头，请修改编码。", "CostDriverSaveOpPlugin_17", "macc-cad-opplugin"),
						getOperationName()));
			}

			// With an empty formula, validateDiffAlloc returns 0 and checkNest returns false, so
			// this is the only formula message such an entity gets.
			if (isComplex && StringUtils.isEmpty(costDriver.getString("formula"))){
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%s失败，“复合成本动因”开关已打开，请填写公式或关闭开关。", "CostDriverSaveOpPlugin_0", "macc-cad-opplugin"),
						getOperationName()));

			}
			//编码不能重复
			boolean exists = validateNumber(costDriver);
			if (exists) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%s失败，“编号”已存在，请修改。", "CostDriverSaveOpPlugin_1", "macc-cad-opplugin"),
						getOperationName()));
			}
			// validateDiffAlloc must run before validateNesting because it sets isComplexNumber,
			// which validateNesting reads.
			if (isComplex) {
				int diffCode = 0;
				try {
					// Any exception here, such as EmptyStackException when an operator finds fewer
					// than two operands on the stack, or NumberFormatException for a digit string
					// too long for a long, is reported as a format error.
					diffCode = validateDiffAlloc(costDriver);
				} catch (Exception e) {
					logger.error("validateDiffAlloc error,formula is {}", costDriver.getString("formula"), e);
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式格式不正确，请修改。",
							"CostDriverSaveOpPlugin_2", "macc-cad-opplugin"), getOperationName()));
				}
				// If validateDiffAlloc threw, diffCode stays 0, so only the format message from the
				// catch block is added.
				switch (diffCode) {
					case 1:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式中存在不同分配层级的成本动因的加减，请修改。",
								"CostDriverSaveOpPlugin_3", "macc-cad-opplugin"), getOperationName()));
						break;
					case 2:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式中存在物料级成本动因与成本中心级成本动因的乘除，请修改。",
								"CostDriverSaveOpPlugin_4", "macc-cad-opplugin"), getOperationName()));
						break;
					case 3:
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("%s失败，公式格式不正确，请修改。", "CostDriverSaveOpPlugin_2", "macc-cad-opplugin"),
								getOperationName()));
						break;
					case 4:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式中存在非审核或禁用状态的成本动因，请修改。",
								"CostDriverSaveOpPlugin_5", "macc-cad-opplugin"), getOperationName()));
						break;
					case 5:
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("%s失败，公式运算结果层级非成本中心级或成本核算对象级，请修改。", "CostDriverSaveOpPlugin_6",
										"macc-cad-opplugin"),
								getOperationName()));
						break;
					case 6:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式中存在物料分类级成本动因与成本中心级成本动因的乘除，请修改。",
								"CostDriverSaveOpPlugin_7", "macc-cad-opplugin"), getOperationName()));
						break;
					case 7:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，工序级（工序设置=工序号）与工序级（工序设置=非工序号）不能加减，请修改。",
								"CostDriverSaveOpPlugin_18", "macc-cad-opplugin"), getOperationName()));
						break;
					case 8:
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，成本核算对象级（主联）不能用于成本对象级的复合成本动因中。",
								"CostDriverSaveOpPlugin_21", "macc-cad-opplugin"), getOperationName()));
						break;
					// Code 0 means the formula passed every rule or was empty.
					default:
						break;
				}
				// 校验嵌套关系
				boolean isNest = validateNesting(costDriver);
				// This runs whatever diffCode was, so a formula can get both a rule message and a
				// nesting message.
				if (isNest) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s失败，公式与%2$s存在嵌套，请修改。",
							"CostDriverSaveOpPlugin_16", "macc-cad-opplugin"), getOperationName(), nestedDriverName));
				}
			}
			String allocClass = costDriver.getString("allocclass");
			boolean isRelatedWork = costDriver.getBoolean("isrelatedwork");
			boolean isLinkResource = costDriver.getBoolean("islinkresource");
			// MATERIAL and MATERIALGROUP allow none of the three switches, and COSTOBJECT forbids
			// only the work link; other classes are limited only by the exclusivity count below.
			// The MATERIALGROUP complex case reuses the MATERIAL message key _11.
			switch (allocClass){
				case MATERIAL:
					if (isRelatedWork) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料层级的成本动因不能关联作业，请修改。",
								"CostDriverSaveOpPlugin_9", "macc-cad-opplugin"), getOperationName()));
					}
					if (isLinkResource) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料层级的成本动因不能关联资源，请修改。",
								"CostDriverSaveOpPlugin_10", "macc-cad-opplugin"), getOperationName()));
					}
					if (isComplex) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料层级的成本动因不能勾选复合成本动因，请修改。",
								"CostDriverSaveOpPlugin_11", "macc-cad-opplugin"), getOperationName()));
					}
					break;
				case MATERIALGROUP :
					if (isRelatedWork) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料分类层级的成本动因不能关联作业，请修改。",
								"CostDriverSaveOpPlugin_12", "macc-cad-opplugin"), getOperationName()));
					}
					if (isLinkResource) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料分类层级的成本动因不能关联资源，请修改。",
								"CostDriverSaveOpPlugin_13", "macc-cad-opplugin"), getOperationName()));
					}
					if (isComplex) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料层级的成本动因不能勾选复合成本动因，请修改。",
								"CostDriverSaveOpPlugin_11", "macc-cad-opplugin"), getOperationName()));
					}
					break;
				case COSTOBJECT :
					if (isRelatedWork) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，成本核算对象层级的成本动因不能关联作业，请修改。",
								"CostDriverSaveOpPlugin_14", "macc-cad-opplugin"), getOperationName()));
					}
					break;
				default:
					break;
			}
			//如果关联资源，关联作业，复合成本动因三个开关中有两个及以上勾选，报错
			int openNum = 0;
			if (isRelatedWork) {
				openNum++;
			}
			if (isLinkResource) {
				openNum++;
			}
			if (isComplex) {
				openNum++;
			}
			// Example: complex plus linked resource gives openNum 2 and this error. A MATERIAL
			// driver with both switches on also gets the two class messages above.
			if (openNum > 1) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%s失败，关联作业、关联资源、复合成本动因三个开关互斥，不能同时打开多个，请修改。", "CostDriverSaveOpPlugin_15",
								"macc-cad-opplugin"),
						getOperationName()));
			}
			DynamicObject workactivity = costDriver.getDynamicObject("workactivity");
			boolean isrelatedwork = costDriver.getBoolean("isrelatedwork");
			if (isrelatedwork) {// 开关打开，作业不能为空
				if (workactivity == null) {
					addErrorMessage(dataEntity, ResManager
							.loadKDString("“关联作业”开关已打开，请选择作业活动。", "CostDriverWorkActUniqueValidator_0", "macc-cad-opplugin"));
				}
			} else {// 开关关闭，作业活动不能已被其他已审核的成本动因关联
				if (workactivity != null) {
					QFilter filter = new QFilter("status", "=", 'C');
					filter.and(new QFilter("workactivity", "=", workactivity.getPkValue()));
					// A record with id 0 gets no self-exclusion. An existing record leaves out its
					// own row, so saving it again with the same activity is not reported.
					Long id = costDriver.getLong("id");
					if (null != id && id != 0L) {
						filter.and(new QFilter("id", "!=", id));
					}
					if (QueryServiceHelper.exists("cad_costdriver", new QFilter[] { filter })) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("操作失败。当前作业活动已经关联了成本动因，请重新选择。", "CostDriverWorkActUniqueValidator_1",
										"macc-cad-opplugin"));
					}
				}
			}
		}
	}

	/**
	 * 校验公式是否满足公式的运算规则
	 *
	 * @param costDriver
	 * @return
	 */
	private int validateDiffAlloc(DynamicObject costDriver) {
		// Returns 0 when the formula passes, or 1 to 8 for the broken rule that validate maps to a
		// message; it returns at the first broken rule, so later operands are not looked up.
		String formula = costDriver.getString("formula");
		// Cleared on every call because the validator instance is shared by all entities in the
		// loop.
		isComplexNumber = false;
		if (StringUtils.isNotEmpty(formula)) {
			String mainAllocclass = costDriver.getString("allocclass");

			// 转为后缀表达式
			List<String> suffixList = FormulaUtil.analyticFormula(formula);
			// 运算后的分配层级
			String opResult = "";
			if (CadEmptyUtils.isEmpty(suffixList)) {
				return 0;
			}
			logger.info("suffixList is:{}", suffixList.toString());

			Stack<String> opStack = new Stack<>();
			// Tokens are taken from the front of the postfix list: operands push their class, and
			// operators pop two classes and push the class of the result.
			while (suffixList.size() > 0) {
				String number = suffixList.remove(0);
				if (OPERATOR.indexOf(number) >= 0) {// 遇到操作符进行运算
					// The first pop is the right operand. Every check below treats both sides
					// alike, so the order only decides which side the DIGITAL branches keep.
					String firstType = opStack.pop();
					String secondType = opStack.pop();
					switch (number) {
					case "+":
					case "-":
						// This pair is tested before the general mismatch so that it gets its own
						// code 7 instead of 1.
						if ((OPRNO.equals(firstType) && NONOPRNO.equals(secondType))
								|| (OPRNO.equals(secondType) && NONOPRNO.equals(firstType))) {
							return 7;// 工序级（工序设置=工序号）与工序级（工序设置=非工序号）不能加减
						} else if (!firstType.equals(secondType)) {
							// DIGITAL is its own class here, so for example A + 2 with A at
							// COSTCENTER returns 1, while A * 2 is allowed.
							return 1;//不同分配层级的和差
						}
						// opResult holds the class of the last operation, and in postfix order
						// that operation is the root of the expression, so at the end it is the
						// class of the whole formula.
						opResult = firstType;
						break;
					case "*":
					case "/":
						if (firstType.equals(secondType)) {
							// 同层级乘除，结果层级不变
							opResult = firstType;
						} else if ((firstType.equals(COSTCENTER) && secondType.equals(MATERIAL))
								|| (firstType.equals(MATERIAL) && secondType.equals(COSTCENTER))) {
							//物料级与成本中心级的乘除
							return 2;
						} else if ((firstType.equals(COSTCENTER) && secondType.equals(MATERIALGROUP))
								|| (firstType.equals(MATERIALGROUP) && secondType.equals(COSTCENTER))) {
							//物料分类级与成本中心级的乘除
							return 6;
						} else if (firstType.equals(DIGITAL)) {
							// Example: tokens [A, 2, *] with A at COSTCENTER push COSTCENTER and
							// DIGITAL; the pops give first=DIGITAL and second=COSTCENTER, so the
							// result is COSTCENTER.
							opResult = secondType;
						} else if (secondType.equals(DIGITAL)) {
							opResult = firstType;
						} else if (firstType.equals(OPRNO) || secondType.equals(OPRNO)) {
							// 工序级-工序号
							opResult = OPRNO;
						} else if (firstType.equals(NONOPRNO) || secondType.equals(NONOPRNO)) {
							// 工序级-非工序号
							opResult = NONOPRNO;
						} else {
							//其余都能运算，都当做成本对象级
							opResult = COSTOBJECT;
						}
						// Mixed classes that reach the final else, such as MATERIAL with
						// MATERIALGROUP or MATERIAL with COSTOBJECT, give COSTOBJECT.
						break;
					default:
						break;
					}
					opStack.push(opResult);
				} else {// 不是操作符直接进栈
					// An operand is looked up first as a driver code, then, if it is all digits,
					// as a driver id, and last as a numeric literal; if none of these match, the
					// result is code 3.
					QFilter qFilter = new QFilter("number", "=", number);
					// 按编码查询公式中引用的成本动因
					DynamicObject subCostDriver = QueryServiceHelper.queryOne("cad_costdriver",
							"allocclass,status,enable, processsettings", new QFilter[] { qFilter });
					boolean isDigital = false;
					if (subCostDriver == null) {
						//判断输入的number是不是id
						boolean isInteger = isInteger(number);
						if (isInteger) {
							// A digit string outside the long range makes parseLong throw, and
							// validate reports that as a format error.
							long id = Long.parseLong(number);
							qFilter = new QFilter("id", "=", id);
							subCostDriver = QueryServiceHelper.queryOne("cad_costdriver",
									"allocclass,status,enable, processsettings", new QFilter[] { qFilter });
						}
						if (subCostDriver == null) {
							//判断number是否为数字
							if (!isNumeric(number)) {
								return 3;
							} else {
								isDigital = true;
							}
						}
					} else {
						// Set only when the match is by code, because only codes need to be
						// rewritten to ids before the nesting check.
						isComplexNumber = true;
					}
					if (isDigital) {
						opStack.push(DIGITAL);
					} else {
						// 查询到了成本动因，校验成本动因的状态值
						if (!subCostDriver.getString("status").equals("C")
								|| !subCostDriver.getString("enable").equals("1")) {
							return 4;
						}
						// 拿到分配层级
						String allocclass = subCostDriver.getString("allocclass");
						// A COSTOBJECTJOIN operand is allowed only when the driver being saved is
						// COSTOBJECTJOIN itself, and it is then pushed as COSTOBJECT.
						if (COSTOBJECTJOIN.equals(allocclass)) {
							// 只有主连本身可以包含“成本核算对象级（主连）”，其他层级的成本动因均不能包含“成本核算对象级（主连）”的成本动因
							if (!mainAllocclass.equals(COSTOBJECTJOIN)) {
								return 8;
							}
							opStack.push(COSTOBJECT);
						} else if (!PROCESS.equals(allocclass)) {
							// 非工序级直接压入分配层级
							opStack.push(allocclass);
						} else {// 是工序级的成本动因
							// Any process setting other than OPRNO, including an empty one, is
							// treated as NONOPRNO.
							String setting = subCostDriver.getString("processsettings");
							if (OPRNO.equals(setting)) {
								opStack.push(OPRNO);
							} else {
								opStack.push(NONOPRNO);
							}
						}
					}
				}
			}

			// COSTOBJECTJOIN never reaches the stack, so in practice the accepted final classes
			// are COSTCENTER, COSTOBJECT, OPRNO and NONOPRNO. For example MATERIAL * MATERIAL ends
			// as MATERIAL, and 2 * 3 ends as DIGITAL; both return 5.
			if (!opResult.equals(COSTCENTER) && !isCostObject(opResult) && !opResult.equals(OPRNO)
					&& !opResult.equals(NONOPRNO)) {
				return 5;//层级非成本中心级或成本核算对象级
			}
		}
		return 0;
	}

	private boolean validateNesting(DynamicObject costDriver) {
		String formula = costDriver.getString("formula");
		// This is the id that checkNest looks for in the formulas it reaches.
		Long costDriverId = costDriver.getLong("id");
		if (!StringUtils.isEmpty(formula)) {
			// checkNest works on ids. Codes are turned into ids only when validateDiffAlloc
			// resolved an operand by code.
			if (isComplexNumber) {
				formula = changeFormulaNumberToFid(formula);
			}
		}
		return checkNest(formula, costDriverId);
	}

	/**
	 * Checks depth first. Every digit run in the formula is taken as an id, and the complex
	 * drivers with those ids are loaded. If one of their formulas holds costDriverId, the result
	 * is true; if not, its formula replaces its id in the text and the search runs again. Example:
	 * saving 100 with 200*2, where 200 is 300+1 and 300 is 100/4, gives 300+1*2 on the second
	 * pass, and 300's formula holds 100.
	 */
	public boolean checkNest(String formula, long costDriverId) {
		if (!StringUtils.isNotEmpty(formula)) {
			return false;
		}
		List<Object> costDriverIds = getCostDriverIds(formula);
		QFilter qFilter = new QFilter("id", "in", costDriverIds);
		qFilter.and(new QFilter("iscomplexcd", "=", Boolean.TRUE));
		DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula,name", qFilter.toArray(),
				"createtime desc");
		for (DynamicObject costDriver : costDrivers) {
			String subFormula = costDriver.getString("formula");
			String id = costDriver.getString("id");
			List<Object> costDriverIdList = getCostDriverIds(subFormula);
			// The list holds Long values and costDriverId is boxed to Long, so contains compares
			// by value.
			if (costDriverIdList.contains(costDriverId)) {
				nestedDriverName = costDriver.getString("name");
				return true;
			}
			// The lookarounds stop the id from matching inside a longer number or a decimal, so
			// 200 is not replaced inside 2001 or 1.200. The replacement adds no parentheses, which
			// is fine here because only the ids in the text are used.
			formula = formula.replaceAll("(?<![\\w.])" + id + "(?![\\w.])", subFormula);
			// 迭代嵌套校验
			if (checkNest(formula, costDriverId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes whitespace, splits on every non-digit and keeps each non-blank run as a Long. For
	 * example 1001*2.5+(1002) gives [1001, 2, 5, 1002]; literals such as 2 and 5 simply match no
	 * driver row.
	 */
	private static List<Object> getCostDriverIds(String formula) {
		// 删除空格和空行
		String formulaString = formula.replaceAll("\\s*", "");
		List<Object> costDriverIds = new ArrayList<>();
		if (StringUtils.isNotEmpty(formulaString)) {
			String[] formulaArr = formulaString.split("\\D");
			if (formulaArr != null) {
				for (String id : formulaArr) {
					if (StringUtils.isNotBlank(id)) {
						costDriverIds.add(Long.valueOf(id));
					}
				}
			}

		}
		return costDriverIds;
	}

	/**
	 * 公式中的成本动因编码转成id
	 * 
	 * @return
	 */
	private String changeFormulaNumberToFid(String formula) {
		// Variable names are taken from the formula by the formula engine, and each is replaced by
		// the id found for that code. A name with no driver stays as it is.
		List<String> numbers = getNumbers(formula);
		// One query loads the ids for all codes at once instead of one query per code.
		QFilter numberFilter = new QFilter("number", "in", numbers);
		DynamicObjectCollection costDriverCollection = QueryServiceHelper.query("cad_costdriver", "id,number",
				new QFilter[] { numberFilter });
		Map<String, String> driverNumFidMap = new HashMap<>();
		for (DynamicObject driver : costDriverCollection) {
			driverNumFidMap.put(driver.getString("number"), driver.getString("id"));
		}
		for (String number : numbers) {
			// Pattern.quote makes each code match literally. The lookarounds stop a code from
			// matching inside a longer name or a dotted token, so AB is not replaced inside ABC.
			formula = formula.replaceAll("(?<![\\w.])" + Pattern.quote(number) + "(?![\\w.])", driverNumFidMap.getOrDefault(number, number));
		}
		return formula;
	}

	/**
	 * Returns an empty list for an empty formula, so the code query then filters on an empty list.
	 */
	private List<String> getNumbers(String formula) {
		List<String> list = new ArrayList<>();
		if (!StringUtils.isEmpty(formula)) {
			String[] numbers = FormulaEngine.extractVariables(formula);
			return Arrays.asList(numbers);
		}
		return list;
	}

	/**
	 * 校验编码的唯一性
	 *
	 * @param costDriver
	 * @return
	 */
	private boolean validateNumber(DynamicObject costDriver) {
		// A row with the same code but a different primary key counts as a duplicate, so saving
		// the record again does not match itself.
		String number = costDriver.getString("number");
		Object pkValue = costDriver.getPkValue();
		//number值重复校验
		QFilter numberFilter = new QFilter("number", "=", number);
		// ID值不同
		QFilter idFilter = new QFilter("id", "!=", pkValue);
		return QueryServiceHelper.exists("cad_costdriver", new QFilter[] {numberFilter, idFilter });
	}

	/**
	 * 以 数字开头 返回true
	 * @param number
	 * @return
	 */
	public static boolean isStartingWithDigit(String number) {
		// The pattern must match the whole code: 1A gives true, A1 and an empty code give false.
		// The code must not be null.
		return number.matches("^\\d.*");
	}

	/**
	 * The two cost object classes count as one valid result class.
	 */
	private boolean isCostObject(String opResult) {
		return opResult.equals(COSTOBJECT) || opResult.equals(COSTOBJECTJOIN);
	}

	/**
	 * 判断字符串是否为Integer
	 *
	 * @param str
	 * @return
	 */
	public static boolean isInteger(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		// Only unsigned digit runs pass: 007 gives true, -5 and 1.5 give false. Blank strings were
		// already rejected above, so the empty match allowed by * never counts.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断是否是number
	 *
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		// An optional minus, at least one digit, then an optional dot and digits: -2.75 and 3.
		// give true, .5 and 1e3 give false.
		Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 校验核算组织是否开启核算工序成本
	 *
	 * @param orgId
	 * @return
	 */
	private boolean validateOrg(Long orgId) {
		// A missing org id means the process-cost setting cannot be found, so the result is false.
		if (CadEmptyUtils.isEmpty(orgId)) {
			return false;
		}
		// True only when the cad_sysparam row for this org has processcost set to true.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("processcost", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
	}

}
