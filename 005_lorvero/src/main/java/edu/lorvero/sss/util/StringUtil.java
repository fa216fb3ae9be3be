package edu.lorvero.sss.util;

/** Text helpers. */
public final class StringUtil {
	/** The line separator of this system. */
	public static final String EOL = System.lineSeparator();

	/**
	 * Holds only constants; the private constructor stops instances.
	 */
	private StringUtil() {
	}
}
