package edu.lorvero.sss.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Facts about the model library itself. */
public final class ModelUtility {
	private ModelUtility() {
	}

	/** The version of the model, as the build wrote it into version.properties. */
	public static String getVersion() {
		Properties p = new Properties();
		// The name is resolved in this class's package. If the resource is missing, the stream is
		// null and load throws NullPointerException.
		try(InputStream in = ModelUtility.class.getResourceAsStream("version.properties")) {
			p.load(in);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		// Null when the file has no version key.
		return p.getProperty("version");
	}
}
