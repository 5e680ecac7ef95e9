package bxm.common.util;

/**
 * 인자 검사 (Spring Assert 확장)
 */
public abstract class Assert extends org.springframework.util.Assert {
}
