/*
 * Groups the checked exception types. All of them extend EMPException, so catching EMPException
 * covers every one. Two take their message from the caller, and two build it from EMPTips.
 */
package com.zalnolia.emp.tool;

/**
 * 异常抛出类汇总
 */
public class EMPExceptionUtils {
	/**
	 * 响应码非200异常
	 */
	public static final class HttpResponseException extends EMPException {
		public HttpResponseException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * 中断异常
	 */
	public static final class HttpCancelException extends EMPException {
		public HttpCancelException() {
			// Takes no argument; the message text comes from EMPTips at construction time.
			super(EMPTips.getHttpCancelException());
		}
	}
	
	/**
	 * hmac校验异常
	 */
	public static final class HttpVerifyException extends EMPException {
		public HttpVerifyException() {
			super(EMPTips.getHttpHmacVerify());
		}
	}
	
	/**
	 * Tls数据异常
	 */
	public static final class TlsException extends EMPException {
		public TlsException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * The shared checked base type. It is not final, unlike the four subclasses above.
	 */
	public static class EMPException extends Exception {
		public EMPException(String msg) {
			super(msg);
		}
	}
}
