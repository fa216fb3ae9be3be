package edu.lorvero.sss.xml;

/** Writing an object as XML failed. */
public class XmlSerializationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes cause.toString(), or null for a null cause.
	 */
	public XmlSerializationException(Throwable cause) {
		super(cause);
	}
}
