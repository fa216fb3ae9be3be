/*
 * Sizes are exact BigDecimals in centimeters, so conversions between units stay exact. A kilometer
 * is 1000 meters of 100 cm each, or 100000 cm; toString gives the symbol.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of length; sizes in centimeters. */
public enum DistanceUnits implements Measure.Unit {
	CENTIMETER("1", "cm"),
	METER("100", "m"),
	KILOMETER("100000", "km");

	private final BigDecimal size;
	private final String symbol;

	DistanceUnits(String size, String symbol) {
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
