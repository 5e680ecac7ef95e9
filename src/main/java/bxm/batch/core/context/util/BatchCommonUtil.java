/*
 * Static helpers for a batch runtime: the process id and host name come from the JVM and network,
 * timestamps are formatted as fixed-width digit strings from shared formatters, and the current
 * thread's CPU time comes from the JVM. Only the formatting methods are synchronized on the class,
 * so two threads never use the same SimpleDateFormat at once.
 */
package bxm.batch.core.context.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *  Batch Common Util    
 * </pre>
 */
public class BatchCommonUtil {
	private static final Logger logger = LoggerFactory.getLogger(BatchCommonUtil.class);

	/**
	 * Upper bound on the host name length that getHostName returns.
	 */
	private static final int NODE_NAME_LEN = 20;
	// shared by every thread, so used only in the synchronized methods below (SimpleDateFormat is not thread-safe)
	private static final SimpleDateFormat simpledttmformat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat simpletimeformat = new SimpleDateFormat("HHmmss");

	public static String getPid() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        String processId = runtimeMXBean.getName();
        // Expects the runtime name to contain '@' and keeps what precedes it, e.g. "12345@node01"
        // yields "12345".
        return processId.substring(0, processId.indexOf("@"));
    }
	
	public static String getPidNHostName() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
	
	public static String getHostName() {
		String hostName = null;
		
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Fallback so the length check below never sees null.
			hostName = "unknownhost";
		}
		
		// A 25-character host name is cut to its first 20 characters; shorter names pass
		// unchanged.
		if (hostName.length() > NODE_NAME_LEN) {
			hostName = hostName.substring(0, NODE_NAME_LEN);
		}
		
		return hostName;
	}

	/**
	 * Produces 14 digits, year through second.
	 */
	public static synchronized String getCurrentDttm() {
		return simpledttmformat.format(new Date());
	}

	public static synchronized String getDate(Date date) {
		return simpledateformat.format(date);
	}
	
	public static synchronized String getDate(long time) {
		return simpledateformat.format(new Date(time));
	}

	public static synchronized String getTime(Date date) {
		return simpletimeformat.format(date);
	}
	
	public static synchronized String getTime(long time) {
		return simpletimeformat.format(new Date(time));
	}

	public static long getCurrentThreadCpuTime() {
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		if (!mxBean.isCurrentThreadCpuTimeSupported()) {
			logger.warn("CurrentThreadCpuTime function not supported.");
			return 0L;
		}

		// Enabling first keeps the read from returning -1 when measurement was switched off; the
		// value is in nanoseconds, and 0 means unsupported.
		mxBean.setThreadCpuTimeEnabled(true);
		return mxBean.getCurrentThreadCpuTime();
	}
}
