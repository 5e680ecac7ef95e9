package bxm.common.event.scheduling;

/**
 * 예약 작업에서 발생한 예외 처리기
 */
public interface ErrorHandler extends org.springframework.util.ErrorHandler {
}
