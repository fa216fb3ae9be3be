/*
 * Gives temperature measures one kelvin-sized unit, so conversion and normalizing leave both value
 * and unit as they are.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of temperature; sizes in kelvin. */
public enum TemperatureUnits implements Measure.Unit {
	KELVIN("1", "K");

	private final BigDecimal size;
	private final String symbol;

	TemperatureUnits(String size, String symbol) {
		// Parsed from a string so the size is an exact decimal.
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
