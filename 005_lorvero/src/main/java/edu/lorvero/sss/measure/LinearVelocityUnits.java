/*
 * Gives speed measures one unit, so toUnits returns values unchanged and normalize keeps any
 * nonzero value in this unit.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of speed; sizes in kilometers per second. */
public enum LinearVelocityUnits implements Measure.Unit {
	KILOMETERS_PER_SECOND("1", "km/s");

	private final BigDecimal size;
	private final String symbol;

	LinearVelocityUnits(String size, String symbol) {
		this.size = new BigDecimal(size);
		this.symbol = symbol;
	}

	@Override
	public BigDecimal size() {
		return size;
	}

	@Override
	public String toString() {
		// Symbol printed after the value by Measure.toString.
		return symbol;
	}
}
