/*
 * A flux density measure whose number can be replaced in place.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** A flux density; zero janskies when made without a value. */
public class FluxDensity extends Measure<FluxDensityUnits, FluxDensity> {
	private static final long serialVersionUID = 1L;

	public FluxDensity() {
		this(BigDecimal.ZERO, FluxDensityUnits.JANSKY);
	}

	public FluxDensity(String value, FluxDensityUnits units) {
		this(new BigDecimal(value), units);
	}

	public FluxDensity(BigDecimal value, FluxDensityUnits units) {
		super(value, units);
	}

	/**
	 * Only the number changes and the units stay, so setting 5 on a value held in mJy makes it
	 * read as 5 mJy.
	 */
	public void setValue(BigDecimal newValue) {
		this.value = newValue;
	}
}
