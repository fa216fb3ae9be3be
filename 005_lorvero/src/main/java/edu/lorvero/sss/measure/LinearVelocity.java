package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** A speed; zero kilometers per second when made without a value. */
public class LinearVelocity extends Measure<LinearVelocityUnits, LinearVelocity> {
	private static final long serialVersionUID = 1L;

	public LinearVelocity() {
		// This is the only constructor; use set() to give the speed a value and units.
		super(BigDecimal.ZERO, LinearVelocityUnits.KILOMETERS_PER_SECOND);
	}
}
