/*
 * Declares fatal and error logging, each taking a bare message, a caller-supplied location string,
 * or a Throwable.
 */
package com.welrozo.utilities.commons.logger;

public interface ErrorLogger extends MyLogger {

	void fatal(String message);

	void fatal(String message, String callingStack);

	void fatal(String message, Throwable th);

	void error(String message, Throwable t);

	void error(String message);

	void error(String message, String callingStack);
}
