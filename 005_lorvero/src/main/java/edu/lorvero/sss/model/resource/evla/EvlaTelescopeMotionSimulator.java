package edu.lorvero.sss.model.resource.evla;

import java.math.BigDecimal;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;

/** Limits of how the EVLA antennas move. */
public final class EvlaTelescopeMotionSimulator {
	/** The antennas cannot point below 8 degrees elevation. */
	private static final BigDecimal ELEVATION_MINIMUM_DEGREES = new BigDecimal("8");

	private EvlaTelescopeMotionSimulator() {
	}

	public static Angle getElevationMinimum() {
		// Each call makes a new Angle, so a caller can change it without moving the limit.
		return new Angle(ELEVATION_MINIMUM_DEGREES, ArcUnits.DEGREE);
	}
}
