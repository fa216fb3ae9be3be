package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** An amount of data per unit time; zero bytes per second when made without a value. */
public class DataRate extends Measure<DataRateUnits, DataRate> {
	private static final long serialVersionUID = 1L;

	public DataRate() {
		// Zero is the same in every unit, so the base unit serves as default.
		super(BigDecimal.ZERO, DataRateUnits.BYTES_PER_SECOND);
	}

	public DataRate(BigDecimal value, DataRateUnits units) {
		super(value, units);
	}
}
