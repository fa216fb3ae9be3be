/*
 * Holds configuration key names grouped by nested interfaces.
 */
package com.welrozo.utilities.commons.parser;

public class Constants {
	public interface CONFIG_PARAM {
		public interface PATH {
			public static final String POST_READER_DICTIONARY = "path.post.reader.directory";
		}
	}
}
