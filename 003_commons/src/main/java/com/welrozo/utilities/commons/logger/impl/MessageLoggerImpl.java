/*
 * Adds warn, info, debug and data-record logging on top of ErrorLoggerImpl's error and fatal
 * methods, following the same three-overload pattern per level. Debug output is emitted only when
 * the inherited debug flag is set. Warn and info always log and just drop the caller location
 * outside debug mode. logDataRecord writes the message unchanged at info level, with no location
 * prefix.
 */
package com.welrozo.utilities.commons.logger.impl;

import com.welrozo.utilities.commons.logger.MessageLogger;

public class MessageLoggerImpl extends ErrorLoggerImpl implements MessageLogger {

	public MessageLoggerImpl(String logName) {
		super(logName);
	}

	@Override
	public void debug(String message) {
		// All three debug overloads return at this check first, so nothing is formatted or logged
		// when debug mode is off.
		if (!isDebug()) {
			return;
		}

		try {
			String callingStack = getCallingStack(new Throwable(), false) + ":";
			logger.debug(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void debug(String message, String callingStack) {
		if (!isDebug()) {
			return;
		}

		try {
			// The supplied location is appended to unconditionally, since this point is reached
			// only in debug mode; a null location becomes the text "null:".
			callingStack += ":";
			logger.debug(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void debug(String message, Throwable th) {
		if (!isDebug()) {
			return;
		}

		// Without a Throwable there is no stack to read, so the call is handed to the message-only
		// overload, which captures the calling site itself.
		if (th == null) {
			debug(message);
			return;
		}

		try {
			String callingStack = getCallingStack(th, true) + ": ";
			logger.debug(callingStack + message, th);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void info(String message) {
		try {
			String callingStack = isDebug() ? getCallingStack(new Throwable(), false) + ":" : "";
			logger.info(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void info(String message, String callingStack) {
		try {
			callingStack = isDebug() ? callingStack + ":" : "";
			logger.info(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void info(String message, Throwable th) {
		// As in ErrorLoggerImpl, a non-null Throwable both supplies the location and is passed to
		// the logger, and this branch sits outside any try/catch.
		if (isDebug() || th != null) {
			String callingStack = getCallingStack(th, true) + ":";
			logger.info(callingStack + message, th);
		} else {
			info(message);
		}
	}

	@Override
	public void warn(String message) {
		try {
			String callingStack = isDebug() ? getCallingStack(new Throwable(), false) + ":" : "";
			logger.warn(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void warn(String message, String callingStack) {
		try {
			callingStack = isDebug() ? callingStack + ":" : "";
			logger.warn(callingStack + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void warn(String message, Throwable th) {
		if (isDebug() || th != null) {
			String callingStack = getCallingStack(th, true) + ":";
			logger.warn(callingStack + message, th);
		} else {
			warn(message);
		}
	}

	@Override
	public void logDataRecord(String message) {
		try {
			logger.info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
