package edu.lorvero.sss.astronomy;

import java.math.BigDecimal;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;

/**
 * Conventions for turning frequency into line-of-sight velocity. In the radio convention a width
 * dv and a width df at frequency f are tied by dv / c = df / f.
 */
public enum VelocityConvention {
	RADIO;

	/**
	 * Given in km/s to match the velocity units used below.
	 */
	private static final double C_KM_PER_S = 299792.458;

	/** The frequency width that the given velocity width spans at the given frequency. */
	public Frequency getApproximateBandwidth(Frequency center, LinearVelocity velocityWidth) {
		double kms = velocityWidth.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND).doubleValue();
		// df = f * dv / c; for example, 1 GHz at 30 km/s gives about 100069 Hz.
		double hz = center.toUnits(FrequencyUnits.HERTZ).doubleValue() * kms / C_KM_PER_S;
		return Frequency.parse(BigDecimal.valueOf(hz).toPlainString(), FrequencyUnits.HERTZ);
	}

	/** The velocity width that the given range spans around its center. */
	public LinearVelocity getApproximateVelocityCoverage(FrequencyRange range) {
		double center = range.getCenterFrequency().toUnits(FrequencyUnits.HERTZ).doubleValue();
		double width = range.getWidth().toUnits(FrequencyUnits.HERTZ).doubleValue();
		// A zero center would divide by zero, so the coverage is taken as zero; 100 kHz at 1 GHz
		// gives about 30 km/s.
		double kms = center == 0 ? 0 : C_KM_PER_S * width / center;
		return new LinearVelocity().set(BigDecimal.valueOf(kms), LinearVelocityUnits.KILOMETERS_PER_SECOND);
	}
}
