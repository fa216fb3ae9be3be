package edu.lorvero.sss.xml;

/** An object that can write itself as an XML document. */
public interface XmlSerializable {
	/**
	 * Failures surface as the checked XmlSerializationException.
	 */
	String toXml() throws XmlSerializationException;
}
