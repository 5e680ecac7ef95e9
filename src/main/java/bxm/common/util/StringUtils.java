package bxm.common.util;

/**
 * 문자열 유틸리티 (Spring StringUtils 확장)
 */
public abstract class StringUtils extends org.springframework.util.StringUtils {

	/**
	 * 비어있지 않고 모두 숫자인지 여부
	 */
	public static boolean isDigit(String str) {
		if (!hasLength(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
