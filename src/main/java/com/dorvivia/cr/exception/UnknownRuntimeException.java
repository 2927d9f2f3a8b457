/*
 * Unchecked exception whose four constructors pass the message and cause unchanged to
 * RuntimeException.
 */
package com.dorvivia.cr.exception;

public class UnknownRuntimeException extends RuntimeException {
	public UnknownRuntimeException() {
		super();
	}

	public UnknownRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnknownRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public UnknownRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
