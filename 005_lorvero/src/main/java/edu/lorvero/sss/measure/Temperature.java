package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** A temperature; zero kelvin when made without a value. */
public class Temperature extends Measure<TemperatureUnits, Temperature> {
	private static final long serialVersionUID = 1L;

	public Temperature() {
		// Kelvin is the only unit; use set() to give a value.
		super(BigDecimal.ZERO, TemperatureUnits.KELVIN);
	}
}
