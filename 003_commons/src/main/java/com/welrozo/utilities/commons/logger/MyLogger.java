package com.welrozo.utilities.commons.logger;

/**
 * Common root of the logger interfaces.
 */
public interface MyLogger {
}
