package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** A length; a plain number is read as kilometers. */
public class Distance extends Measure<DistanceUnits, Distance> {
	private static final long serialVersionUID = 1L;

	public Distance(String kilometers) {
		this(new BigDecimal(kilometers), DistanceUnits.KILOMETER);
	}

	/**
	 * Package-private, so outside code builds distances only from kilometer text.
	 */
	Distance(BigDecimal value, DistanceUnits units) {
		super(value, units);
	}

	/** The ratio of this length to the other. */
	public BigDecimal dividedBy(Distance other) {
		// Both sides go to centimeters first, so mixed units divide correctly; 1 km / 50 m gives
		// 20.
		return toUnits(DistanceUnits.CENTIMETER).divide(other.toUnits(DistanceUnits.CENTIMETER), MC);
	}
}
