/*
 * Sizes are exact BigDecimals in bytes per second. MB/s uses the decimal megabyte, so 1 MB/s is
 * 1000000 B/s; toString gives the short symbol.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** Units of data rate; sizes in bytes per second. */
public enum DataRateUnits implements Measure.Unit {
	BYTES_PER_SECOND("1", "B/s"),
	MEGABYTES_PER_SECOND("1E6", "MB/s");

	private final BigDecimal size;
	private final String symbol;

	DataRateUnits(String size, String symbol) {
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
