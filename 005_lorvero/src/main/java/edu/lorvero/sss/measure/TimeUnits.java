/*
 * Gives time measures their sizes in seconds; TimeDuration reads plain numbers as HOUR and
 * converts to SECOND to format hours, minutes and seconds.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of time; sizes in seconds. */
public enum TimeUnits implements Measure.Unit {
	SECOND("1", "s"),
	/**
	 * E.g. 90 min to h: 90 × 60 / 3600 = 1.5.
	 */
	MINUTE("60", "min"),
	HOUR("3600", "h");

	private final BigDecimal size;
	private final String symbol;

	TimeUnits(String size, String symbol) {
		this.size = new BigDecimal(size);
		this.symbol = symbol;
	}

	@Override
	public BigDecimal size() {
		return size;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
