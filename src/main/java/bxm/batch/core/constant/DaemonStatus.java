package bxm.batch.core.constant;

public enum DaemonStatus {
		
	BOOTING/*부팅상태*/,END_FAIL/*이전 실행때 종료가 이루어지지 않음(운영자체크)*/, RUN_WAIT/*기동 대기 상태*/, RUN_PROC/*실행 중*/, END_DONE/*정상 종료*/, END_ERR/*원인불명 장애*/
}
