/*
 * Unchecked exception for database failures. RowMapperCursorExtractor wraps any row-mapping error
 * in it, so callers need no checked-exception handling.
 */
package com.zenbelio.connact.repository.db;

public class SqlRuntimeException extends RuntimeException {

	public SqlRuntimeException() {
	}

	public SqlRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public SqlRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SqlRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
