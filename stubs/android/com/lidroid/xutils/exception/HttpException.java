// Stand-in for xUtils 2's HttpException: a failed request, with the HTTP status when the server answered.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** The HTTP status code, or 0 when no response came. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
