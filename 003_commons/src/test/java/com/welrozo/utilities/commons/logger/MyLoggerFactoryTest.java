/*
 * Attaches a writer appender to the log4j loggers behind the factory's default and api loggers,
 * then checks the captured text. The After method removes the appenders and resets the api level,
 * because log4j loggers outlive each test.
 */
package com.welrozo.utilities.commons.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class MyLoggerFactoryTest {

	private final StringWriter out = new StringWriter();

	private Logger attach(String name) {
		Logger log = Logger.getLogger(name);
		log.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
		return log;
	}

	@After
	public void detach() {
		Logger.getLogger("default").removeAllAppenders();
		Logger.getLogger("api").removeAllAppenders();
		Logger.getLogger("api").setLevel(null);
	}

	@Test
	public void loggersWriteTheirMessages() {
		attach("default");
		attach("api");
		MyLoggerFactory.getDefaultLogger().info("stored");
		MyLoggerFactory.getAPILogger().warn("late");
		// The expected text has no DEBUG line, so this test needs the api logger to be below debug
		// level.
		MyLoggerFactory.getAPILogger().debug("hidden");
		// The %n pattern writes the platform line separator, and dropping carriage returns makes
		// the check the same on every platform.
		assertEquals("INFO stored\nWARN late\n", out.toString().replace("\r", ""));
	}

	@Test
	public void debugNamesTheCallerEvenWithoutThrowable() {
		attach("api").setLevel(Level.DEBUG);
		// With debug on, a null Throwable is still expected to produce the frame of this test
		// method.
		MyLoggerFactory.getAPILogger().warn("no cause", (Throwable) null);
		assertTrue(out.toString(), out.toString().startsWith(
				"WARN " + getClass().getName() + ".debugNamesTheCallerEvenWithoutThrowable("));
		assertTrue(out.toString(), out.toString().contains(":no cause"));
	}
}
