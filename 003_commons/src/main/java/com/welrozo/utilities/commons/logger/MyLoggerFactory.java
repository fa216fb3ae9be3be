package com.welrozo.utilities.commons.logger;

import com.welrozo.utilities.commons.logger.impl.MessageLoggerImpl;

/**
 * Hands out the shared loggers, each writing to the log4j logger of its name.
 */
public class MyLoggerFactory {

	/**
	 * Each logger is made once, when the class loads, and every caller shares it.
	 */
	private static final MessageLogger DEFAULT_LOGGER = new MessageLoggerImpl("default");

	private static final MessageLogger API_LOGGER = new MessageLoggerImpl("api");

	public static MessageLogger getDefaultLogger() {
		return DEFAULT_LOGGER;
	}

	public static MessageLogger getAPILogger() {
		return API_LOGGER;
	}
}
