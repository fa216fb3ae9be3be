/*
 * A serializable note mapped to XML by JAXB, holding a level, a summary and details. Callers
 * outside the class build it through info, which sets the level to INFO. They read back the
 * summary, or a one-line text of level and summary.
 */
package edu.lorvero.sss.model.resource;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** A note from the exposure calculator to its user: a level, a short summary and the details. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExposureCalculatorMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Level { INFO }

	/**
	 * Written as an XML attribute, while summary and details become child elements.
	 */
	@XmlAttribute
	private Level level;
	@XmlElement
	private String summary;
	@XmlElement
	private String details;

	/**
	 * JAXB needs a no-argument constructor; the fields stay null until unmarshalling fills them.
	 */
	@SuppressWarnings("unused") // for JAXB
	private ExposureCalculatorMessage() {
	}

	private ExposureCalculatorMessage(Level level, String summary, String details) {
		this.level = level;
		this.summary = summary;
		this.details = details;
	}

	public static ExposureCalculatorMessage info(String summary, String details) {
		return new ExposureCalculatorMessage(Level.INFO, summary, details);
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		// Prints e.g. "INFO: Done"; the details are left out.
		return level + ": " + summary;
	}
}
