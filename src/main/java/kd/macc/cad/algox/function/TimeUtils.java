/*
 * Passes both default dates straight through to DateUtils, so the algox package reads exactly the
 * values DateUtils computes.
 */
package kd.macc.cad.algox.function;

import java.util.Date;

import kd.macc.cad.common.utils.DateUtils;

/**
 * 时间工具：默认生效、失效日期，与 DateUtils 相同
 */
public class TimeUtils {

	public static Date getDefaultEffectDate() {
		return DateUtils.getDefaultEffectDate();
	}

	public static Date getDeFaultExpDate() {
		return DateUtils.getDeFaultExpDate();
	}
}
