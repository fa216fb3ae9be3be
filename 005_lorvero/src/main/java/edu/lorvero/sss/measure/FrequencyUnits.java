/*
 * Gives Measure the hertz size of each frequency unit, so converting multiplies by the source size
 * and divides by the target size.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of frequency; sizes in hertz. */
public enum FrequencyUnits implements Measure.Unit {
	HERTZ("1", "Hz"),
	KILOHERTZ("1E3", "kHz"),
	/**
	 * E.g. 2.5 MHz to kHz: 2.5 × 1E6 / 1E3 = 2500.
	 */
	MEGAHERTZ("1E6", "MHz"),
	GIGAHERTZ("1E9", "GHz");

	private final BigDecimal size;
	private final String symbol;

	FrequencyUnits(String size, String symbol) {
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
