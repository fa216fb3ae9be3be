/*
 * An angle measure that adds the secant.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** An angle. */
public class Angle extends Measure<ArcUnits, Angle> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused") // for JAXB
	private Angle() {
		this(BigDecimal.ZERO, ArcUnits.DEGREE);
	}

	public Angle(BigDecimal value, ArcUnits units) {
		super(value, units);
	}

	/**
	 * Math.cos takes radians, hence the conversion. Near 90 degrees the secant grows very large.
	 */
	public double secant() {
		return 1.0 / Math.cos(toUnits(ArcUnits.RADIAN).doubleValue());
	}
}
