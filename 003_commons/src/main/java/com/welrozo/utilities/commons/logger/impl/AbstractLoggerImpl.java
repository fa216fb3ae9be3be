package com.welrozo.utilities.commons.logger.impl;

import com.welrozo.utilities.commons.logger.MyLogger;

import org.apache.log4j.Logger;

public abstract class AbstractLoggerImpl implements MyLogger {

	protected Logger logger;

	public AbstractLoggerImpl(String logName) {
		logger = Logger.getLogger(logName);
	}

	protected boolean isDebug() {
		return logger.isDebugEnabled();
	}

	/**
	 * Names the code line a message is about: where a thrown Throwable was raised, or else (for
	 * one made inside the logger, or none) the first caller outside the logger classes.
	 */
	protected String getCallingStack(Throwable t, boolean thrown) {
		// A fresh Throwable records the stack of this call when none is given.
		StackTraceElement[] stack = (t != null ? t : new Throwable()).getStackTrace();
		int i = 0;
		// A thrown Throwable keeps its top frame; otherwise frames in the logger package are
		// skipped.
		if (t == null || !thrown) {
			// The length - 1 bound leaves i on the last frame when every frame is a logger frame.
			while (i < stack.length - 1
					&& stack[i].getClassName().startsWith(AbstractLoggerImpl.class.getPackage().getName())) {
				i++;
			}
		}
		// A Throwable can have an empty stack trace.
		return stack.length > 0 ? stack[i].toString() : "";
	}
}
