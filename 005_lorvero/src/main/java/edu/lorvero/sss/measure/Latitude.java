package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** An angle above a reference plane, such as an elevation; a plain number is read as degrees. */
public class Latitude extends Measure<ArcUnits, Latitude> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused") // for JAXB
	private Latitude() {
		// Starts at zero degrees until JAXB sets the value.
		this("0");
	}

	public Latitude(String degrees) {
		// Parsed exactly as a decimal; a string that is not a number throws NumberFormatException.
		super(new BigDecimal(degrees), ArcUnits.DEGREE);
	}

	public Angle toAngle() {
		return new Angle(value, units);
	}
}
