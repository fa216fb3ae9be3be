/*
 * Extends the error and fatal contract with warn, info and debug in the same three overloads, plus
 * logDataRecord for writing a raw data line.
 */
package com.welrozo.utilities.commons.logger;

public interface MessageLogger extends ErrorLogger {
	void logDataRecord(String message);

	void warn(String message, Throwable t);

	void warn(String message);

	void warn(String message, String callingStack);

	void info(String message, Throwable t);

	void info(String message);

	void info(String message, String callingStack);

	void debug(String message, Throwable th);

	void debug(String message);

	void debug(String message, String callingStack);
}
