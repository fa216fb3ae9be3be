package edu.lorvero.evla.widar.blbpStatus;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for the JAXB classes
 * of this package.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Factory used by JAXB to create the XML-bound classes of this package.
     */
    public ObjectFactory() {
    }

    public Quadrant createQuadrant() {
        return new Quadrant();
    }

    public Widar createWidar() {
    	return new Widar();
    }

	public BaselineBoardPair createBaselineBoardPair() {
		return new BaselineBoardPair();
	}
}
