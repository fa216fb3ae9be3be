/*
 * Implements error and fatal logging over the inherited logger, with three overloads per level
 * that differ in where the caller location comes from. In debug mode the location is taken from a
 * fresh Throwable, from the caller's string, or from the passed Throwable. Outside debug mode the
 * message-only and string variants drop it. The message-only and string variants catch logging
 * exceptions and print them instead of throwing.
 */
package com.welrozo.utilities.commons.logger.impl;

import com.welrozo.utilities.commons.logger.ErrorLogger;

public class ErrorLoggerImpl extends AbstractLoggerImpl implements ErrorLogger {
	
	public ErrorLoggerImpl(String logName) {
		super(logName);
	}

	@Override
	public void error(String message) {
		try {
			// A new Throwable captures the current stack so the inherited helper can find the
			// calling site; it is only created when isDebug() is true.
			String callingStack = isDebug() ? getCallingStack(new Throwable(), false) + ":" : "";
			logger.error(callingStack + ": " + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void error(String message, String callingStack) {
		try {
			// The caller-supplied location is used only in debug mode; otherwise it is replaced by
			// an empty prefix.
			callingStack = isDebug() ? callingStack + ":" : "";
			logger.error(callingStack + ": " + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void error(String message, Throwable t) {
		// A non-null Throwable supplies the location and is passed on so the logger can print its
		// stack. With neither debug nor a Throwable, the call falls back to the message-only
		// overload. This branch has no try/catch, so a logger failure reaches the caller.
		if (isDebug() || t != null) {
			String callingStack = getCallingStack(t, true) + ":";
			logger.error(callingStack + message, t);
		} else {
			error(message);
		}
	}

	@Override
	public void fatal(String message) {
		try {
			String callingStack = isDebug() ? getCallingStack(new Throwable(), false) + ":" : "";
			logger.fatal(callingStack + ": " + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fatal(String message, String callingStack) {
		try {
			callingStack = isDebug() ? callingStack + ":" : "";
			logger.fatal(callingStack + ": " + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fatal(String message, Throwable t) {
		if (isDebug() || t != null) {
			String callingStack = getCallingStack(t, true) + ":";
			logger.fatal(callingStack + message, t);
		} else {
			fatal(message);
		}
	}
}
