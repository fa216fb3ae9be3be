/*
 * Checks EvlaExposureCalculator end to end. The tests cover the XML that its main method prints,
 * compared against a fresh default calculator, and show that a deserialized calculator still
 * recomputes. They also check that solving for time and then for noise round-trips, that bandwidth
 * mode reaches the requested noise, that the receiver band follows the center frequency, and that
 * a sub-second exposure gets a message. Each test builds its own calculators, so no state is
 * shared between tests.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.ExposureCalculatorMessage;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.evla.EvlaExposureCalculator.CalcType;

public class EvlaExposureCalculatorTest {

	private static double seconds(TimeDuration t) {
		return t.toUnits(TimeUnits.SECOND).doubleValue();
	}

	private static double microJy(FluxDensity f) {
		return f.toUnits(FluxDensityUnits.MICROJANSKY).doubleValue();
	}

	@Test
	public void mainPrintsTheComputedDefaultCalculation() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is captured as UTF-8 and restored in finally, so a failing main does not
		// leave later output captured.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			EvlaExposureCalculator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String xml = buf.toString("UTF-8");

		// The XML is compared with a new default calculator's values, which holds only while the
		// defaults give the same result each time.
		EvlaExposureCalculator calc = new EvlaExposureCalculator();
		double onSource = seconds(calc.getTimeOnSource());
		double total = seconds(calc.getTimeTotal());
		// radiometer equation for X band, D configuration, 25 antennas, 2 polarizations, 256 MHz
		assertTrue("time on source " + onSource, onSource > 20 && onSource < 80);
		// Total time is the on-source time times the overhead factor.
		assertEquals(calc.getOverheadFactor(), total / onSource, 1e-9);
		assertTrue(calc.getOverheadFactor() > 1);

		assertTrue(xml, xml.contains("<receiverBand>EVLA_X</receiverBand>"));
		// The trailing '<' makes the value match in full rather than as the prefix of a longer
		// number.
		assertTrue(xml, xml.contains("<timeOnSource units=\"SECOND\">" + calc.getTimeOnSource().getValue() + "<"));
		assertTrue(xml, xml.contains("<timeTotal units=\"SECOND\">" + calc.getTimeTotal().getValue() + "<"));
		assertTrue(xml, xml.contains("<totalTimeFormatted>" + calc.getTimeTotal().toStringHms(0, 0) + "<"));
		assertTrue(xml, xml.contains("<summary>Severe RFI effects</summary>"));
		assertTrue(xml, xml.contains("version=\"1.0-SNAPSHOT\""));
		// the default 256 MHz at 8.396 GHz spans about 9141 km/s
		assertEquals(9141, calc.getVelocityBandwidth().toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND).doubleValue(), 1);
		assertTrue(calc.getBrightnessTemperature().getValue().signum() > 0);
	}

	@Test
	public void aDeserializedCalculatorTakesANewConfiguration() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Closing the stream flushes it before its bytes are read back.
		try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
			out.writeObject(new EvlaExposureCalculator());
		}
		EvlaExposureCalculator calc;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()))) {
			calc = (EvlaExposureCalculator) in.readObject();
		}
		// Changing the configuration after deserialization must still give consistent total and
		// on-source times.
		calc.setArrayConfiguration(TelescopeConfiguration.VLA_A);
		assertEquals(calc.getOverheadFactor(), seconds(calc.getTimeTotal()) / seconds(calc.getTimeOnSource()), 1e-9);
		assertTrue(calc.getOverheadFactor() > 1);
	}

	@Test
	public void noiseFromTotalTimeMatchesTimeFromNoise() {
		EvlaExposureCalculator timeCalc = new EvlaExposureCalculator();
		timeCalc.setArrayConfiguration(TelescopeConfiguration.VLA_C);
		timeCalc.setCenterFrequency(new Frequency("1.5"));
		timeCalc.setBandwidth(new Frequency("1.0"));
		timeCalc.setRmsNoise(new FluxDensity("50", FluxDensityUnits.MICROJANSKY));
		TimeDuration total = timeCalc.getTimeTotal();

		EvlaExposureCalculator noiseCalc = new EvlaExposureCalculator();
		noiseCalc.setArrayConfiguration(TelescopeConfiguration.VLA_C);
		noiseCalc.setCenterFrequency(new Frequency("1.5"));
		noiseCalc.setBandwidth(new Frequency("1.0"));
		// Setting the total time makes noise the quantity solved for, as the next assertion
		// checks.
		noiseCalc.setTimeTotal(total);

		assertEquals(CalcType.NOISE, noiseCalc.getCalcType());
		// With the same inputs, the noise found from that time should be the 50 µJy the first
		// calculator was given.
		assertEquals(seconds(timeCalc.getTimeOnSource()), seconds(noiseCalc.getTimeOnSource()), 1e-6);
		assertEquals(50, microJy(noiseCalc.getRmsNoise()), 1e-6);
	}

	@Test
	public void bandwidthModeFindsTheWidthThatGivesTheNoise() {
		EvlaExposureCalculator calc = new EvlaExposureCalculator();
		calc.setTimeOnSource(new TimeDuration(BigDecimal.valueOf(600), TimeUnits.SECOND));
		calc.setRmsNoise(new FluxDensity("8", FluxDensityUnits.MICROJANSKY));
		// Choosing BAND_WIDTH after setting time and noise makes bandwidth the output.
		calc.setCalcType(CalcType.BAND_WIDTH);
		Frequency bw = calc.getBandwidth();
		// wider than 2.048 GHz needs the 3-bit samplers, whose penalty the width then includes
		assertFalse(calc.isUsingEightBitSamplers());

		EvlaExposureCalculator check = new EvlaExposureCalculator();
		check.setTimeOnSource(new TimeDuration(BigDecimal.valueOf(600), TimeUnits.SECOND));
		check.setBandwidth(bw);
		// A default calculator given that bandwidth and time should return 8 µJy, to within 0.001.
		assertEquals(8, microJy(check.getRmsNoise()), 1e-3);
	}

	@Test
	public void bandFollowsTheCenterFrequency() {
		EvlaExposureCalculator calc = new EvlaExposureCalculator();
		double xOverhead = calc.getOverheadFactor();
		calc.setCenterFrequency(Frequency.parse("22235", FrequencyUnits.MEGAHERTZ));
		assertEquals(ReceiverBand.EVLA_K, calc.getReceiverBand());
		assertNotEquals(xOverhead, calc.getOverheadFactor(), 1e-9);
		// The velocity width is bandwidth over frequency times c in km/s: 256 MHz at 22.235 GHz
		// gives about 3451.6 km/s.
		assertEquals(256e6 / 22.235e9 * 299792.458,
				calc.getVelocityBandwidth().toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND).doubleValue(), 1e-6);

		calc.setCenterFrequency(new Frequency("7.9")); // in the widest ranges of both C and X
		assertEquals(ReceiverBand.EVLA_X, calc.getReceiverBand());
		// useHigherReceiverBand(false) picks the lower of two bands that both cover the frequency.
		calc.useHigherReceiverBand(false);
		assertEquals(ReceiverBand.EVLA_C, calc.getReceiverBand());
		calc.setCenterFrequency(new Frequency("0.6")); // between P and L: the nearer one
		assertEquals(ReceiverBand.EVLA_P, calc.getReceiverBand());
	}

	@Test
	public void tooShortAnExposureIsReported() {
		EvlaExposureCalculator calc = new EvlaExposureCalculator();
		calc.setRmsNoise(new FluxDensity("1", FluxDensityUnits.MILLIJANSKY));
		assertTrue(seconds(calc.getTimeOnSource()) < 1);
		boolean found = false;
		for(ExposureCalculatorMessage m : calc.getMessages()) {
			// The |= keeps found true once any message matches; the failure text lists every
			// message if none does.
			found |= m.getSummary().equals("Exposure is too short");
		}
		assertTrue(calc.getMessages().toString(), found);
	}
}
