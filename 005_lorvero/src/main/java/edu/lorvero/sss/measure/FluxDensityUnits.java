/*
 * Each unit's size is its value in janskies as an exact BigDecimal, and toJanskies returns that
 * same size, for example 1E-3 for MILLIJANSKY. toString gives the symbol.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of flux density; sizes in janskies. */
public enum FluxDensityUnits implements Measure.Unit {
	MICROJANSKY("1E-6", "uJy"),
	MILLIJANSKY("1E-3", "mJy"),
	JANSKY("1", "Jy");

	private final BigDecimal size;
	private final String symbol;

	FluxDensityUnits(String size, String symbol) {
		this.size = new BigDecimal(size);
		this.symbol = symbol;
	}

	@Override
	public BigDecimal size() {
		return size;
	}

	public BigDecimal toJanskies() {
		return size;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
