/*
 * Formats the current time through a per-thread SimpleDateFormat held by each Format constant,
 * because one SimpleDateFormat shared across threads can corrupt its output.
 */
package bxm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 쓰레드별 SimpleDateFormat
 */
public abstract class ThreadSafeSimpleDateFormat {

	public enum Format {
		/** 년월일시분초 + 1/100초 */
		yyyyMMddHHmmssTT("yyyyMMddHHmmssSSS", 16);

		private final ThreadLocal<SimpleDateFormat> formats;
		private final int length;

		Format(final String pattern, int length) {
			this.length = length;
			this.formats = new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					return new SimpleDateFormat(pattern);
				}
			};
		}
	}

	/**
	 * The pattern yields 17 digits and cutting to 16 drops the last millisecond digit, so
	 * 12:30:45.678 ends in 12304567.
	 */
	public static String simpleFormatCurrentTime(Format format) {
		return format.formats.get().format(new Date()).substring(0, format.length);
	}
}
