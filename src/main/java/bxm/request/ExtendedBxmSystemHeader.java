package bxm.request;

import javax.xml.bind.annotation.XmlType;

import bxm.omm.root.OmmField;

/**
 * 기본 요청 헤더. 컨텍스트 헤더이면서 고정길이 레코드(IOmmObject)이기도 하여, 원격 서비스 호출(RemoteServiceChunkProcessor)에서는
 * 항목 앞에 붙는 시스템 헤더로 보내진다. 레코드 필드는 propOrder 의 것들이다.
 */
@XmlType(propOrder = { "userId", "applicationName", "serviceName", "operationName", "jobName", "stepName", "inputSeq" })
public class ExtendedBxmSystemHeader extends ContextHeader {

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

	@Override
	public String toString() {
		return "ExtendedBxmSystemHeader [userId=" + userId + ", application=" + applicationName + ", service=" + serviceName + ", operation="
				+ operationName + ", job=" + jobName + ", step=" + stepName + ", inputSeq=" + inputSeq + "]";
	}
}
