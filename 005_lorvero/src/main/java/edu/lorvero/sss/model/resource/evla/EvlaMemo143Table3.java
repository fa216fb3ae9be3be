package edu.lorvero.sss.model.resource.evla;

import java.awt.geom.Point2D;
import java.io.Serializable;

import edu.lorvero.sss.math.LinearInterpolator;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;

/**
 * Zenith opacity of the atmosphere over the VLA site as a function of frequency and weather. The
 * weather is given by the zenith opacity at 22 GHz (the water vapour line); the opacity at a
 * frequency is a dry part (mostly oxygen) plus a share of the 22 GHz opacity (water vapour),
 * interpolated linearly between the rows below.
 */
public class EvlaMemo143Table3 implements Serializable {
	private static final long serialVersionUID = 1L;

	// GHz, dry opacity, share of the 22 GHz opacity
	private static final double[][] ROWS = {
		{  1.0, 0.0065, 0.00 },
		{  5.0, 0.0070, 0.02 },
		{ 10.0, 0.0080, 0.05 },
		{ 15.0, 0.0100, 0.15 },
		{ 20.0, 0.0110, 0.60 },
		{ 22.2, 0.0120, 0.92 },
		{ 25.0, 0.0150, 0.75 },
		{ 30.0, 0.0200, 0.45 },
		{ 35.0, 0.0300, 0.40 },
		{ 40.0, 0.0500, 0.45 },
		{ 45.0, 0.1000, 0.55 },
		{ 50.0, 0.3000, 0.70 },
	};

	/**
	 * Both interpolators use the same frequencies: one gives the dry part, the other the share of
	 * the 22 GHz opacity.
	 */
	private final LinearInterpolator dry = new LinearInterpolator();
	private final LinearInterpolator wet = new LinearInterpolator();
	/**
	 * Zero until set, in which case only the dry opacity is returned.
	 */
	private double zenithOpacityAt22GHz;

	public EvlaMemo143Table3() {
		for(double[] row : ROWS) {
			dry.addPoint(new Point2D.Double(row[0], row[1]));
			wet.addPoint(new Point2D.Double(row[0], row[2]));
		}
	}

	public double getZenithOpacityAt22GHz() {
		return zenithOpacityAt22GHz;
	}

	public void setZenithOpacityAt22GHz(double tau22) {
		this.zenithOpacityAt22GHz = tau22;
	}

	/** The zenith opacity at the given frequency for the current 22 GHz opacity. */
	public double getOpacity(Frequency frequency) {
		// Converted to GHz to match the table rows.
		double ghz = frequency.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
		// At 22.2 GHz with a 22 GHz opacity of 0.05, this is 0.0120 + 0.92 × 0.05 = 0.058. At 7.5
		// GHz with 0.1, it is 0.0075 + 0.035 × 0.1 = 0.011.
		return dry.getValueFor(ghz) + wet.getValueFor(ghz) * zenithOpacityAt22GHz;
	}
}
