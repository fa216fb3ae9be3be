package edu.lorvero.sss.measure;

import java.io.Serializable;
import java.math.BigDecimal;

/** The frequencies from a low to a high frequency, both included. Changes return this range. */
public class FrequencyRange implements Serializable {
	private static final long serialVersionUID = 1L;

	private Frequency low;
	private Frequency high;

	public FrequencyRange() {
		this(new Frequency(BigDecimal.ZERO));
	}

	/** A range of zero width at the given frequency. */
	public FrequencyRange(Frequency center) {
		// Both ends are the center, so the width is zero.
		this(center, center);
	}

	public FrequencyRange(Frequency low, Frequency high) {
		this.low = low.clone();
		this.high = high.clone();
	}

	public FrequencyRange setCenterAndWidth(Frequency center, Frequency width) {
		// Puts half the width on each side; center 10 GHz with width 2 GHz gives 9 to 11 GHz.
		Frequency half = width.clone().divideBy("2");
		low = center.clone().subtract(half);
		high = center.clone().add(half);
		return this;
	}

	/** Keeps the center and changes the width. */
	public FrequencyRange changeWidthTo(Frequency width) {
		// The center is read before setCenterAndWidth replaces low and high.
		return setCenterAndWidth(getCenterFrequency(), width);
	}

	public FrequencyRange normalize() {
		low.normalize();
		high.normalize();
		return this;
	}

	public Frequency getLowFrequency() {
		return low.clone();
	}

	public Frequency getHighFrequency() {
		return high.clone();
	}

	public Frequency getCenterFrequency() {
		return low.clone().add(high).divideBy("2").normalize();
	}

	public Frequency getWidth() {
		return high.clone().subtract(low).normalize();
	}

	public boolean contains(Frequency f) {
		// Both ends are included, so a zero-width range contains its single frequency.
		return low.compareTo(f) <= 0 && high.compareTo(f) >= 0;
	}

	@Override
	public String toString() {
		return low + " - " + high;
	}
}
