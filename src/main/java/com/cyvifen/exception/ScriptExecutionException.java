/*
 * Runtime exception holding just a message string, with no cause, so callers need not declare it.
 */
package com.cyvifen.exception;

public class ScriptExecutionException extends RuntimeException {

	private static final long serialVersionUID = -8346154697811355593L;

	public ScriptExecutionException(String exception) {
	       super(exception);
	   }

}
