package bxm.common.util;

import java.util.UUID;

/**
 * 시스템 유틸리티
 */
public abstract class SystemUtils {

	/**
	 * 거래 추적용 GUID (32자리)
	 */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String generateRandomUUID() {
		return UUID.randomUUID().toString();
	}
}
