package bxm.common;

/**
 * 쓰레드의 현재 Context. 자식 쓰레드(청크, 파티션, 리더 쓰레드)는 만든 쓰레드의 Context 를 물려받는다.
 */
public abstract class ContextTrace {

	private static final ThreadLocal<Context> localContext = new InheritableThreadLocal<Context>();

	public static Context getCurrentContext() {
		return localContext.get();
	}

	public static void setLocalContext(Context context) {
		localContext.set(context);
	}

	public static void removeLocalContext() {
		localContext.remove();
	}
}
