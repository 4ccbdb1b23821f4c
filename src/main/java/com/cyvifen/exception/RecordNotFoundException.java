/*
 * Unchecked exception that only wraps a message, so callers need not declare it.
 */
package com.cyvifen.exception;

public class RecordNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -8346154697811355593L;

	public RecordNotFoundException(String exception) {
	       super(exception);
	   }

}
