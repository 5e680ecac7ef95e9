package bxm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 날짜 유틸리티
 */
public abstract class DateUtils {

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd" };

	/**
	 * 현재일자
	 * @param format 0:yyyy-MM-dd, 1:yyyy/MM/dd, 2:yyyyMMdd
	 */
	public static String getCurrentDate(int format) {
		return new SimpleDateFormat(DATE_FORMATS[format]).format(new Date());
	}

	/**
	 * 현재시각 HHmmssSSS 중 앞 length 자리 (6이면 HHmmss)
	 */
	public static String getCurrentTime(int length) {
		return new SimpleDateFormat("HHmmssSSS").format(new Date()).substring(0, length);
	}
}
