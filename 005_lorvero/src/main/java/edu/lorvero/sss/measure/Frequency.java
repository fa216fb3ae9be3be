/*
 * A frequency measure that can be built from text in any unit and turned into a Wave. The Wave
 * derives the wavelength as the speed of light divided by the frequency.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/** A frequency; a plain number is read as gigahertz. */
public class Frequency extends Measure<FrequencyUnits, Frequency> {
	private static final long serialVersionUID = 1L;
	private static final BigDecimal SPEED_OF_LIGHT = new BigDecimal("299792458"); // m/s

	@SuppressWarnings("unused") // for JAXB
	private Frequency() {
		this(BigDecimal.ZERO);
	}

	public Frequency(String gigahertz) {
		this(new BigDecimal(gigahertz));
	}

	public Frequency(BigDecimal gigahertz) {
		super(gigahertz, FrequencyUnits.GIGAHERTZ);
	}

	public static Frequency parse(String text, FrequencyUnits units) {
		// trim lets padded text parse. The zero-gigahertz Frequency is only a starting point, and
		// set receives the parsed number and its units.
		return new Frequency(BigDecimal.ZERO).set(new BigDecimal(text.trim()), units);
	}

	/** The electromagnetic wave of this frequency. */
	public Wave makeWave() {
		return new Wave(this);
	}

	public static final class Wave {
		private final Frequency frequency;

		private Wave(Frequency frequency) {
			this.frequency = frequency.clone();
		}

		public Distance getWavelength() {
			// Meters per second divided by hertz gives meters, so 1 GHz, or 1E9 Hz, gives
			// 0.299792458 m.
			BigDecimal meters = SPEED_OF_LIGHT.divide(frequency.toUnits(FrequencyUnits.HERTZ), MC);
			return new Distance(meters, DistanceUnits.METER);
		}
	}
}
