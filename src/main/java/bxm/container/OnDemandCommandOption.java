package bxm.container;

/**
 * On-Demand 배치 명령 옵션
 */
public enum OnDemandCommandOption {
	RESTART, NEXT, SUSPEND, RESUME, STOP, STOPALL, ABANDON, FORCEDSTOP
}
