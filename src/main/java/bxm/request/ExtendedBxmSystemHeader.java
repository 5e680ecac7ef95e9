package bxm.request;

import bxm.omm.root.IOmmObject;
import bxm.omm.root.OmmField;
import bxm.omm.root.OmmFields;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * 기본 요청 헤더. 컨텍스트 헤더이면서 고정길이 레코드(IOmmObject)이기도 하여, 원격 서비스 호출(RemoteServiceChunkProcessor)에서는
 * 항목 앞에 붙는 시스템 헤더로 보내진다. 레코드 필드는 propOrder 의 것들이고, 그 밖의 이름은 인스턴스별 값으로 보관한다.
 */
@XmlType(propOrder = { "userId", "applicationName", "serviceName", "operationName", "jobName", "stepName", "inputSeq" })
public class ExtendedBxmSystemHeader extends ContextHeader implements IOmmObject {

	@OmmField(length = 20)
	private String userId;
	@OmmField(length = 100)
	private String applicationName;
	@OmmField(length = 200)
	private String serviceName;
	@OmmField(length = 100)
	private String operationName;
	@OmmField(length = 100)
	private String jobName;
	@OmmField(length = 100)
	private String stepName;
	@OmmField(length = 19)
	private Long inputSeq;

	private transient Map<String, Object> dynamicValues;

	@Override
	public Object get(String name) {
		Field field = OmmFields.field(getClass(), name);
		if (field == null) {
			return dynamicValues == null ? null : dynamicValues.get(name);
		}
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void set(String name, Object value) {
		Field field = OmmFields.field(getClass(), name);
		if (field == null) {
			if (dynamicValues == null) {
				dynamicValues = new HashMap<String, Object>();
			}
			dynamicValues.put(name, value);
			return;
		}
		try {
			field.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "ExtendedBxmSystemHeader [userId=" + userId + ", application=" + applicationName + ", service=" + serviceName + ", operation="
				+ operationName + ", job=" + jobName + ", step=" + stepName + ", inputSeq=" + inputSeq + "]";
	}
}
