package bxm.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import bxm.omm.root.AbstractOmmObject;

/**
 * 요청 헤더. 실제 헤더 클래스는 컨테이너의 설정(getRequestHeaderClassName)으로 정해지며 인자 없는 생성자를 가진다.
 * 헤더는 레코드(IOmmObject)이기도 해서 이름으로 필드를 읽고 쓴다.
 */
public abstract class ContextHeader extends AbstractOmmObject {

	private final Map<Object, Object> dataContainer = Collections.synchronizedMap(new HashMap<Object, Object>());

	private String remoteAddr;

	/**
	 * 요청 처리 중에 공유하는 데이터
	 */
	public Map<Object, Object> getDataContainer() {
		return dataContainer;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
}
