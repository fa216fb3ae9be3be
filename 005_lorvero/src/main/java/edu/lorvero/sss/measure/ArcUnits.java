/*
 * Each unit's size is an exact BigDecimal counted in arc seconds. A degree is 60 × 60 = 3600, a
 * radian is 648000 / π, and toString gives the symbol.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of angle; sizes in arc seconds. */
public enum ArcUnits implements Measure.Unit {
	ARC_SECOND("1", "arcsec"),
	DEGREE("3600", "deg"),
	RADIAN("206264.80624709635515647", "rad");

	private final BigDecimal size;
	private final String symbol;

	ArcUnits(String size, String symbol) {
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
