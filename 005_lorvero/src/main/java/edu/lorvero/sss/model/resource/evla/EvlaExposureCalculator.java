/*
 * Estimates interferometer sensitivity for the four listed array configurations, solving for
 * whichever of rms noise, time on source or bandwidth the CalcType names, using the other two as
 * inputs. Setters store an input, raise needRecalc and usually move the calc type away from the
 * quantity just entered. Getters for the solved quantity rerun the matching recalculate method
 * lazily while needRecalc is set. All three solvers share calcSefd, calcNumerator and
 * getConfusionLevel, which combine system temperature, aperture efficiency, an atmospheric opacity
 * term and a confusion-noise floor integrated across the band. Brightness temperature, hydrogen
 * column density and the overhead-inflated total time are derived from the solved values, and the
 * annotated getters plus getMessages expose the state and user advice as XML.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.math.CubicSpline;
import edu.lorvero.sss.math.Interpolator;
import edu.lorvero.sss.math.LinearInterpolator;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Temperature;
import edu.lorvero.sss.measure.TemperatureUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.ExposureCalculatorMessage;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB reads this object through its getters, so marshalling can run the lazy recalculations those
 * getters contain.
 */
@XmlRootElement
public class EvlaExposureCalculator implements Serializable, XmlSerializable {
	/**
	 * With AUTOMATIC sampler selection, any bandwidth strictly above this value switches to the
	 * 3-bit samplers in update3BitFlags; it is also the public threshold callers can compare
	 * against.
	 */
	public static final Frequency MAX_TOTAL_BW_8_BIT = new Frequency("2.048");

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(EvlaExposureCalculator.class);
	
	/**
	 * Multiplies lambda squared in centimetres over beam squared in arcseconds to turn noise in
	 * mJy into kelvin; updateRmsNoise divides by the same factor to go back.
	 */
	private static final double BRIGHTNESS_CONVERSION_FACTOR = 1.36;	//When computing brightness Temperature from rms noise in mJy

	/**
	 * Must stay one of VALID_CFGS; it selects the maximum baseline for the beam size, the overhead
	 * factor, and whether confusion is counted at all (A and B give none).
	 */
	private TelescopeConfiguration arrayConfiguration = TelescopeConfiguration.VLA_D;
	private ReceiverBand receiverBand;
	private Frequency centerFrequency;
	private int numberOfAntennas;
	private int numberOfPolarizations;
	private boolean robustWeighting;
	private DigitalSamplerChoice samplerChoice;
	private boolean isUsingThreeBit;
	/**
	 * Holds the sampler state from before the last update3BitFlags call, so
	 * bandwidthCrossedSamplerThreshold can tell whether that call flipped it.
	 */
	private boolean wasUsingThreeBit;
	private Latitude elevation;
	private BigDecimal hydrogenColumnDensity;
	private FluxDensity thermalNoise;
	private FluxDensity confusionLevel;
	/**
	 * Decides which bandwidth form survives a centre-frequency change: when true the velocity
	 * width is kept and the frequency width is recomputed from it, otherwise the reverse.
	 */
	private boolean clientPrefersVelocityBandwidth;
	private Frequency bandwidth;
	private LinearVelocity velocityBandwidth;
	/**
	 * In TIME_ON_SOURCE mode this is overwritten by recalculateTimeOnSource; in the other modes it
	 * is an input.
	 */
	private TimeDuration timeOnSource; //Chosen by user or calculated
	private TimeDuration timeWithOverhead; //Time on source plus overhead
	private FluxDensity rmsNoise; //Chosen by user or calculated
	private Temperature brightnessTemp;
	/**
	 * Set by every input change and cleared only by the three recalculate methods, which the
	 * getters of the solved quantity call while it is true.
	 */
	private boolean  needRecalc;
	/**
	 * Marks hydrogenColumnDensity stale whenever brightness temperature or bandwidth changes; it
	 * is recomputed only on demand in getHydrogenColumnDensity.
	 */
	private boolean  needHydrogenRecalc;
	private CalcType calcType;
	private boolean  useHighIfOverlap;

	/**
	 * Cleared at the start of each recalculation and then filled by calcSefd and calcExcessTsys,
	 * so it only describes the most recent solve.
	 */
	private HashMap<String, Object> debugInfo;
	private SefdLoader sefdLoader;
	/**
	 * Stays false if loading fails, in which case every calcSefd call retries the load and falls
	 * back to the per-band default tables.
	 */
	private boolean sefdsWereLoaded;
	private ExpCalcOverheadLoader overheadLoader;
	private boolean overheadsWereLoaded;
	/**
	 * Ratio of total time to time on source for the current configuration and band, refreshed by
	 * updateOverheadFactor whenever either of those changes.
	 */
	private BigDecimal overheadFactor;
	
	/**
	 * Supplies the zenith opacity at the centre frequency for calcExcessTsys; its 22 GHz reference
	 * value is the user-adjustable knob.
	 */
	private EvlaMemo143Table3 opacityTable;
	
	/**
	 * A spline over log10(beam size) against log10(confusion value), filled once by
	 * loadConfusionData and queried through getConfusionData.
	 */
	private Interpolator conData;
	
	/**
	 * The order of the trailing calls matters: the confusion spline must exist before the
	 * brightness temperature is derived, because that derivation looks up the confusion level.
	 */
	public EvlaExposureCalculator() {
		receiverBand				= ReceiverBand.EVLA_X;
		useHighIfOverlap			= true;
		centerFrequency 			= new Frequency("8.396");						//Default
		numberOfAntennas 			= 25;											//Default value
		numberOfPolarizations 		= 2;											//Default value
		robustWeighting 			= false;										//Default value (natural weighting)
		elevation 					= new Latitude("40.0");							//Default value
		hydrogenColumnDensity 		= BigDecimal.ZERO;
		clientPrefersVelocityBandwidth = false;
		bandwidth 					= new Frequency("0.256");						//Default
		velocityBandwidth 			= new LinearVelocity();
		samplerChoice				= DigitalSamplerChoice.AUTOMATIC;
		isUsingThreeBit				= false;
		wasUsingThreeBit			= isUsingThreeBit;
		thermalNoise 				= new FluxDensity();
		confusionLevel 				= new FluxDensity();
		timeOnSource 				= new TimeDuration();
		timeWithOverhead 			= new TimeDuration();
		rmsNoise 					= new FluxDensity("100.0",FluxDensityUnits.MICROJANSKY);		//Default value
		brightnessTemp 				= new Temperature();
		calcType 					= CalcType.TIME_ON_SOURCE;						//Default value
		needRecalc 					= true;
		needHydrogenRecalc 			= true;
		sefdLoader 					= new SefdLoader();
		sefdsWereLoaded 			= false;
		overheadLoader 				= new ExpCalcOverheadLoader(); 
		overheadsWereLoaded 		= false;
		overheadFactor 				= BigDecimal.ZERO;
		
		opacityTable      			= new EvlaMemo143Table3();
		// Starts from the TAU_22_SUMMER reference opacity until a caller supplies a different
		// value through setZenithOpacityAt22GHz.
		opacityTable.setZenithOpacityAt22GHz(TAU_22_SUMMER);

		debugInfo 					= new HashMap<>();
		
		loadConfusionData();
		// Also fills timeWithOverhead from the still-empty timeOnSource, so both durations are
		// consistent from the start.
		updateOverheadFactor();
		// Derives the initial velocity bandwidth from the default centre and width, since
		// velocityBandwidth begins as an empty value.
		updateVelocityBandwidth(centerFrequency, bandwidth);
		// Derives the initial brightness temperature from the default 100 microjansky noise
		// target.
		updateBrightnessTemperature(rmsNoise);
	}
	
	/**
	 * Determines which quantity is computed: noise, time on source or bandwidth.
	 */		
	public CalcType getCalcType() {
		return calcType;
	}

	/**
	 * Only a real change raises needRecalc; a null argument throws from the equals call.
	 */
	public void setCalcType(CalcType newType) {
		if( ! newType.equals(this.calcType) ) {
			this.calcType = newType;
			needRecalc = true;
		}
	}

	/**
	 * Filled by the static block below; getValidArrayConfigurations hands out copies so this list
	 * cannot be changed through them.
	 */
	private static final List<TelescopeConfiguration> VALID_CFGS    = new ArrayList<>();
	private static final double                       TAU_22_SUMMER = 0.158;

	/**
	 * Floor used by calcNumerator when the requested noise is at or below the confusion level, so
	 * the time and bandwidth formulas never divide by zero.
	 */
	private static final FluxDensity EPSILON_FLUX           = new FluxDensity("1.0",FluxDensityUnits.MICROJANSKY);	// 1 microJy

	/**
	 * Raises noise by 20% under robust weighting; time and bandwidth use the square of this, 1.44,
	 * because both scale with the inverse square of the noise.
	 */
	private static final double WEIGHTING_PENALTY = 1.2;
	/**
	 * Applied once to noise and squared (1.3225) to time and bandwidth, for the same
	 * inverse-square reason.
	 */
	private static final double THREE_BIT_PENALTY = 1.15;		//15% penalty
	
	/**
	 * Scales (system temperature plus excess) divided by aperture efficiency into the SEFD in
	 * janskys inside calcSefd.
	 */
	private static final double    SEFD_CONST       = 5.62;

	/**
	 * Subtracting the elevation from this gives the zenith angle used for the air-mass secant in
	 * calcExcessTsys.
	 */
	private static final Latitude  ZENITH          = new Latitude("90.0");
	/**
	 * Message thresholds for testTime: times at or above LOTS_OF_TIME or at or below one second
	 * produce a warning.
	 */
	private static final TimeDuration LOTS_OF_TIME  = new TimeDuration("100.0");
	private static final TimeDuration NOT_MUCH_TIME = new TimeDuration(BigDecimal.ONE,TimeUnits.SECOND);
	/**
	 * testBandwidth compares the user bandwidth against this correlator limit and against the
	 * receiver's widest range.
	 */
	private static final Frequency WIDAR_MAX_BW   = new Frequency("8.192");
	/**
	 * Advisory maxima for L and S bands; exceeding them only adds a message, the calculation still
	 * uses the entered bandwidth.
	 */
	private static final Frequency SUGGESTED_BW_MAX_L     = new Frequency("0.600").normalize();	//0.6 GHz
	private static final Frequency SUGGESTED_BW_MAX_S     = new Frequency("1.500");	//1.5 GHz
	/**
	 * The P-band message recommends this centre and width whenever the current values are not
	 * equal to them.
	 */
	private static final Frequency SUGGESTED_BW_P   = new Frequency("0.200").normalize();	     	//0.2 GHz
	private static final Frequency SUGGESTED_CENTER_P   = new Frequency("0.370").normalize();	//0.370 GHz

	static {
		VALID_CFGS.add(TelescopeConfiguration.VLA_A);
		VALID_CFGS.add(TelescopeConfiguration.VLA_B);
		VALID_CFGS.add(TelescopeConfiguration.VLA_C);
		VALID_CFGS.add(TelescopeConfiguration.VLA_D);
	};

	/**
	 * Returns a fresh copy each call, so callers may modify the returned list freely.
	 */
	public List<TelescopeConfiguration> getValidArrayConfigurations() {
		return new ArrayList<TelescopeConfiguration>(VALID_CFGS);
	}
	
	public TelescopeConfiguration getArrayConfiguration() {
		return arrayConfiguration;
	}
	
	/**
	 * Sets the array configuration and recalculates the applicable quantity.
	 * 
	 * @param newCfg New configuration. This must be one of the valid array configurations.
	 */
	public void setArrayConfiguration(TelescopeConfiguration newCfg) {
		// Validation runs only on an actual change, so re-setting the current configuration never
		// throws.
		if(!newCfg.equals(arrayConfiguration)) {
			if( ! VALID_CFGS.contains(newCfg) ) {
				throw new IllegalArgumentException("Cannot use '" + newCfg + "' configuration.  Must be one of: " + VALID_CFGS);
			}			
			this.arrayConfiguration = newCfg;
			
			needRecalc = true;
			// The overhead factor depends on configuration, so it and the total time are refreshed
			// before anything else reads them.
			updateOverheadFactor();
			
			// Re-applying the stored noise re-clamps it to the new configuration's confusion floor
			// and recomputes brightness temperature, because the beam size changed; in NOISE mode
			// the noise is solved instead, so this is skipped.
			if(!calcType.equals(CalcType.NOISE)) {
				setRmsNoise(rmsNoise);
			}
		}
	}

	@XmlElement
	public ReceiverBand getReceiverBand() {
		return this.receiverBand;
	}

	/**
	 * Controls whether the calculator will select the higher of two possible frequency bands.
	 * Defaults to TRUE.
	 * 
	 * @param useHigh If TRUE, will set the band whose center frequency range is highest if there is an overlap.
	 */
	public void useHigherReceiverBand(boolean useHigh) {
		// Re-picking the band only matters when the centre frequency lies in two overlapping band
		// ranges, but the recalculation flag is raised on any change.
		if(useHighIfOverlap != useHigh) {
			useHighIfOverlap = useHigh;
			updateReceiverBand();
			needRecalc = true;
		}
	}
	
	public boolean isUsingHigherReceiverBand() {
		return useHighIfOverlap;
	}
	
	/**
	 * Collects every EVLA receiver whose widest range contains the centre frequency, then picks
	 * one by how many matched.
	 */
	private void updateReceiverBand() {
		List<ReceiverBand> possibleReceivers = new ArrayList<>();
		for(ReceiverBand rb : TelescopeType.EVLA.getReceivers()) {
			if(rb.getWidestRange().contains(centerFrequency)) {
				possibleReceivers.add(rb);
			}
		}

		switch(possibleReceivers.size()) {
		case 0:
			// No band contains the frequency, so the telescope type's best-fit choice for that
			// single frequency is used instead.
			receiverBand = TelescopeType.EVLA.selectBestReceiverFor(new FrequencyRange(this.centerFrequency));
			break;
		case 1:
			receiverBand = possibleReceivers.get(0);
			break;
		case 2:
			ReceiverBand rb0 = possibleReceivers.get(0);
			ReceiverBand rb1 = possibleReceivers.get(1);
			
			// Compares nominal centre frequencies; when they are equal rb0 counts as the higher
			// one, so the choice is still deterministic.
			boolean rb0IsHigh = rb0.getNominalRange().getCenterFrequency().compareTo(rb1.getNominalRange().getCenterFrequency()) >= 0;
			
			if(useHighIfOverlap) {
				receiverBand = rb0IsHigh ? rb0 : rb1;
			} else {
				receiverBand = rb0IsHigh ? rb1 : rb0;
			}
			break;
			
		default:
			// More than two overlapping bands is not handled by the high/low rule and stops the
			// update.
			throw new RuntimeException("PROGRAMMER ERROR: Calculator was not prepared for " + possibleReceivers.size() + " matching receiver bands.");
		}
		
		// A band change alters the overhead factor, and under a new band the confusion floor and
		// beam size can differ, hence the same noise re-application as in setArrayConfiguration.
		updateOverheadFactor();
		
		if(!calcType.equals(CalcType.NOISE)) {
			setRmsNoise(rmsNoise);
		}
	}

	/**
	 * Centre plus and minus half the bandwidth; for example 8.396 and 0.256 give 8.268 to 8.524.
	 * getBandwidth may first re-solve the bandwidth in BAND_WIDTH mode.
	 */
	public FrequencyRange getFrequencyRange() {
		Frequency halfBw = getBandwidth().divideBy("2.0");
		Frequency low    = getCenterFrequency().subtract(halfBw);
		Frequency high   = getCenterFrequency().add(halfBw);
		return new FrequencyRange(low, high);
	}
	
	public Frequency getCenterFrequency() {
		// A clone is returned because the field is later mutated in place by set, so callers must
		// not share it.
		return this.centerFrequency.clone();
	}
	
	public void setCenterFrequency(Frequency newCenter) {
		if( ! newCenter.equals(centerFrequency) ) {
			// Updated in place rather than replaced, since the same object is passed into
			// updateBandwidth and updateVelocityBandwidth below.
			this.centerFrequency.set(newCenter.getValue(), newCenter.getUnits());
			// The band is chosen first because the bandwidth conversions and later SEFD lookups
			// depend on the band that now applies.
			updateReceiverBand();

			if(this.clientPrefersVelocityBandwidth) {
				// Recalculate bandwidth from the velocity bandwidth...
				updateBandwidth(this.centerFrequency, this.velocityBandwidth);
			} else {
				// Recalculate vel. bw....
				updateVelocityBandwidth(this.centerFrequency, this.bandwidth);
			}

			needRecalc = true;
		}
	}
	
	public int getNumberOfAntennas() {
		return this.numberOfAntennas;
	}
	
	public void setNumberOfAntennas(int newCount) {
		if( newCount != numberOfAntennas) {
			// Two antennas is the floor because the noise and time formulas use n*(n-1), which is
			// zero for a single antenna.
			if( newCount < 2 ) {
				throw new IllegalArgumentException("The minimum number of antennas is 2.");
			}
			this.numberOfAntennas = newCount;
			needRecalc = true;
		}
	}
	
	public int getNumberOfPolarizations() {
		return this.numberOfPolarizations;
	}
	
	public void setNumberOfPolarizations(int newCount) {
		if(newCount != this.numberOfPolarizations) {
			// Only one or two polarizations are accepted; the value multiplies directly into the
			// sensitivity denominator.
			if( newCount != 1 && newCount != 2 ) {
				throw new IllegalArgumentException("'" + newCount + "' is not a valid number of polarizations.  Use '1' or '2'.");
			}
			this.numberOfPolarizations = newCount;
			needRecalc = true;
		}
	}
	
	public Latitude getElevation() {
		return elevation.clone();
	}
	
	public void setElevation(Latitude newElevation) {
		if( ! newElevation.equals(this.elevation)) {
			// Elevations below the motion simulator's minimum are rejected; an unchanged value
			// skips the check entirely.
			if( newElevation.toAngle().compareTo(EvlaTelescopeMotionSimulator.getElevationMinimum()) < 0 ) {
				throw new IllegalArgumentException(newElevation.toString() + " is below the minimum elevation of " + EvlaTelescopeMotionSimulator.getElevationMinimum().toString());
			}
			this.elevation.set(newElevation.getValue(), newElevation.getUnits());
			needRecalc = true;
		}		
	}

	/**
	 * Always raises needRecalc, even if the opacity value is unchanged.
	 */
	public void setZenithOpacityAt22GHz(double newTau22) {
		this.opacityTable.setZenithOpacityAt22GHz(newTau22);
		needRecalc = true;
	}

	public double getZenithOpacityAt22GHz() {
		return this.opacityTable.getZenithOpacityAt22GHz();
	}

	/**
	 * Indicates at which settings the noise and time will be calculated.
	 * 
	 * @return TRUE when noise will use robust weighting parameters.
	 */
	public boolean getRobustWeighting() {
		return this.robustWeighting;		
	}
	
	/**
	 * Weighting changes the beam size by a factor of 1.5, so brightness temperature is recomputed
	 * from the current noise before recalculation is flagged.
	 */
	public void setRobustWeighting(boolean useRobust) {
		if(useRobust != this.robustWeighting) {
			this.robustWeighting = useRobust;
			updateBrightnessTemperature(getRmsNoise());
			needRecalc = true;
		}		
	}
	
	/**
	 * The spline works in log-log space, so the resolution goes in as log10 and the result comes
	 * back through 10 to the power; for a 10 arcsecond beam the spline is read at 1.0.
	 */
	public double getConfusionData(double resolution) {
		return Math.pow(10, this.conData.getValueFor(Math.log10(resolution)));
	}
		
	/**
	 * Load the confusion data into memory.
	 */
	private void loadConfusionData() {
		LOG.info("Loading confusion data");
				
		// A new spline replaces any earlier one, so calling this again reloads rather than
		// appends.
		this.conData = new CubicSpline();
		
		try(InputStream dataFile = getClass().getResourceAsStream("confusiondata.txt")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(dataFile));
			
	        String line;

			while((line = reader.readLine())!=null) {
				// Lines starting with # are comments in the data resource and are skipped.
				if(line.startsWith("#")) {
					continue;
				}
				
				// Splits on single whitespace characters, so the first two fields must be
				// separated by exactly one such character.
				String[] data = line.split("\\s");
				
				double theta = Math.log10(Double.parseDouble(data[0]));
				double sigma = Math.log10(Double.parseDouble(data[1]));
				// Both columns are stored as log10 values to match the log-log lookup in
				// getConfusionData.
				this.conData.addPoint(new Point2D.Double(theta, sigma));
			}
		} catch(IOException e1) {
			// Read errors are only printed; the spline keeps whatever points were added before the
			// failure.
			e1.printStackTrace();
		}
	}
	
	/**
	 * Finds the area underneath confusion values over the frequency range of data given.
	 * @param sigmas List of confusion values.
	 * @param frequencyRange List of frequencies associated with each confusion value
	 * @return Value of the integrated confusion levels 
	 */
	public double integrate(List<Double> sigmas, List<Double> frequencyRange) {
		// Trapezoidal rule: each pair of neighbours adds the interval width times their mean; for
		// sigmas 1 and 3 at frequencies 0 and 2 the area is 2/2*(1+3)=4. Fewer than two samples
		// give a sum of zero.
		List<Double> areas = new ArrayList<>();
		for(int i = 0; i < sigmas.size() - 1; i++) {
			double trapezoidArea = (frequencyRange.get(i + 1) - frequencyRange.get(i))/2.0 * (sigmas.get(i) + sigmas.get(i + 1));
			areas.add(trapezoidArea);
		}
		
		double sum = 0;
		for(int j = 0; j < areas.size(); j++) {
			sum += areas.get(j);
		}
		
		double bw = 0 ;
		
		// Above 0.05 GHz the divisor is the receiver band's nominal width, otherwise the entered
		// bandwidth, turning the integral into an average over the same span
		// determineFrequencyRange chose.
		if (this.bandwidth.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue() > 0.05) {
			Frequency[] freqRange = getReceiverFrequencyRange(this.receiverBand);
			bw = freqRange[3].toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
		} else {
			bw = this.bandwidth.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
		}
		
		return sum/bw;
	}

	public FluxDensity getThermalNoise() {
		return this.thermalNoise;
	}
	
	/**
	 * Returns four values for the current receiver band's nominal range: index 0 centre, 1 low
	 * edge, 2 high edge, 3 width.
	 */
	public Frequency[] getReceiverFrequencyRange(ReceiverBand receiver) {
		ReceiverBand band = this.getReceiverBand();
		Frequency[] range = new Frequency[4];
		
		range[0] = band.getNominalRange().getCenterFrequency();
		range[1] = band.getNominalRange().getLowFrequency();
		range[2] = band.getNominalRange().getHighFrequency();
		range[3] = band.getNominalRange().getWidth();
		
		return range;
	}
	
	/**
	 * Returns centre, low and high in GHz; bandwidths above 0.05 GHz use the whole nominal band,
	 * narrower ones use the centre plus and minus half the bandwidth.
	 */
	public double[] determineFrequencyRange(Frequency[] frequencies) {
		double[] determinedRange = new double[3];

		double GHz;
		double lowGHz;
		double highGHz;

		if (this.bandwidth.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue() > 0.05) {
			frequencies = getReceiverFrequencyRange(this.receiverBand);
			GHz = frequencies[0].toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
			lowGHz = frequencies[1].toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
			highGHz = frequencies[2].toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();

		} else {
			// For example, centre 8.396 GHz with 0.02 GHz bandwidth yields 8.386 to 8.406 GHz.
			GHz = getCenterFrequency().toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();

			//Keeps the low end of the range from going negative.
			lowGHz = Math.max(GHz - this.bandwidth.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue()/2.0, 0);
			highGHz = GHz + this.bandwidth.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue()/2.0;

		}
		determinedRange[0] = GHz;
		determinedRange[1] = lowGHz;
		determinedRange[2] = highGHz;

		return determinedRange;
	}
	
	@XmlElement
	public FluxDensity getConfusionLevel() {
		// A and B configurations report zero confusion, which also makes every quadrature sum with
		// confusion reduce to the thermal term.
		if (arrayConfiguration.equals(TelescopeConfiguration.VLA_A) || arrayConfiguration.equals(TelescopeConfiguration.VLA_B)) {
			return new FluxDensity();
		} else {
			List<Double> confusion = new ArrayList<>();

			List<Double> frequency_range = new ArrayList<>();
			double[] range = determineFrequencyRange(this.getReceiverFrequencyRange(this.receiverBand));

			double lowGHz = range[1];
			double highGHz = range[2];

			// Split frequency range into 600 intervals.
			double freq = lowGHz;
			// Roughly 600 evenly spaced samples between the low and high edges feed the
			// trapezoidal integration.
			double step = (highGHz - lowGHz)/600.0;
			double calc_confusion = 0d;
			
			while(freq < highGHz) {
				//NOTE resolution is the beam size
				double resolution = getBeamSizeAtFrequency(new Frequency(new BigDecimal(freq))).toUnits(ArcUnits.ARC_SECOND).doubleValue();
				
				// Beams under 1.7 arcseconds contribute zero, so high frequencies in the compact
				// configurations can add nothing to the integral.
				if (resolution < 1.7) {
					calc_confusion = 0d;
				} else {
					double sigma = getConfusionData(resolution);
					// Each sample is scaled by (freq/1.4) to the power -0.7; at 2.8 GHz that
					// factor is 2^-0.7, about 0.616.
					calc_confusion = sigma * Math.pow((freq/1.4),-0.7);
				}
				
				confusion.add(calc_confusion);
				frequency_range.add(freq);

				if (freq < highGHz) {
					freq += step;
				}
			}
			
			double integratedConfusion = integrate(confusion, frequency_range);

			// The result is cached in confusionLevel but recomputed on every call, since
			// bandwidth, band and configuration may have changed.
			this.confusionLevel = new FluxDensity(new BigDecimal(integratedConfusion), FluxDensityUnits.MICROJANSKY);

			return confusionLevel;
		}
	}
		
	//Integrates the confusion brightness temperature over the frequency range.
	private double calculateConfusionTemp() {
		
		// Uses the same range and sampling as getConfusionLevel but converts each confusion value
		// into a brightness temperature before integrating.
		if (this.arrayConfiguration.equals(TelescopeConfiguration.VLA_A) || this.arrayConfiguration.equals(TelescopeConfiguration.VLA_B) ) {
			return 0;
		} else {
			double[] range = determineFrequencyRange(this.getReceiverFrequencyRange(this.receiverBand));
			
			double lowGHz = range[1];
			double highGHz = range[2];
			
			double freq = lowGHz;
			double step = (highGHz - lowGHz)/600.0;
			
			List<Double> temps = new ArrayList<>();
			List<Double> frequency_range = new ArrayList<>();
			
			while (freq < highGHz) {
				//Beam size in arcseconds
				double beam = getBeamSizeAtFrequency(new Frequency(new BigDecimal(freq))).toUnits(ArcUnits.ARC_SECOND).doubleValue();
				
				// The cut-off here is 1.58 arcseconds, slightly lower than the 1.7 used for the
				// flux version.
				if (beam < 1.58) {
					temps.add(0d);
				} else {
					double sigma = getConfusionData(beam);
					
					// The solid-angle term grows with the square of the beam size, so wider beams
					// lower the temperature for the same confusion flux.
					double solidAngle = 1.133d * Math.pow(beam/206265d,2);
					
					double tempNumerator = (3.0E8 * 3.0E8) * sigma * 1.0E-29;
					double tempDenominator = (2*1.381E-23) * Math.pow(1.4E9,2) * solidAngle;
					double brightTemp = tempNumerator/tempDenominator;
					
					// Temperatures are scaled by (freq/1.4) to the power -2.7, a steeper fall with
					// frequency than the flux scaling.
					double scTemp = brightTemp * Math.pow((freq/1.4),-2.7);
					
					temps.add(scTemp);
				}
				
				frequency_range.add(freq);

				if (freq < highGHz) {
					freq += step;
				}
			}
			
			double integratedTemp = integrate(temps, frequency_range);
			
			// The averaged temperature is scaled by 1E-3 before it is combined with the thermal
			// term in kelvin.
			return integratedTemp * 1E-3;
		}
		
	}
		
	/**
	 * Fixed correlator efficiency shared by all three solvers; noise divides by it once, time and
	 * bandwidth by its square.
	 */
	private double  getCorrelatorEfficiency()        { return 0.92;  }

	public Map<String,Object> getDebugInformation() {
		// A TreeMap copy gives callers the entries sorted by key and isolates them from the next
		// recalculation's clear.
		return new TreeMap<String,Object>(this.debugInfo);
	}
	
	public Frequency getBandwidth() {
		// Only BAND_WIDTH mode re-solves here; in other modes the stored bandwidth is an input and
		// is returned as is.
		if(this.needRecalc && getCalcType().equals(CalcType.BAND_WIDTH)) {
			recalculateBandwidth();
		}
		return this.bandwidth.clone();
	}

	public LinearVelocity getVelocityBandwidth() {
		if(this.needRecalc && getCalcType().equals(CalcType.BAND_WIDTH)) {
			recalculateBandwidth();
		}
		return this.velocityBandwidth.clone();
	}
	
	public TimeDuration getTimeOnSource() {
		if(this.needRecalc && getCalcType().equals(CalcType.TIME_ON_SOURCE)) {
			recalculateTimeOnSource();
		}
		// Normalized copies let callers see the duration in its natural unit without altering the
		// stored value.
		return this.timeOnSource.clone().normalize();
	}
	
	public TimeDuration getTimeTotal() {
		if(this.needRecalc && getCalcType().equals(CalcType.TIME_ON_SOURCE)) {
			recalculateTimeOnSource();
		}
		// Total time is recomputed together with the time on source, because
		// recalculateTimeOnSource refreshes both.
		return this.timeWithOverhead.clone().normalize();
	}

	public FluxDensity getRmsNoise() {
		if(this.needRecalc && getCalcType().equals(CalcType.NOISE)) {
			recalculateRmsNoise();				
		}
		
		// The clone is adjusted, not the field, so the stored noise keeps its own units.
		return adjust(this.rmsNoise.clone());
	}
	
	/**
	 * Normalizes the flux and then pulls its unit back into the microjansky to jansky span; a
	 * value that normalizes to a smaller unit is shown in microjanskys and one that normalizes to
	 * a larger unit in janskys.
	 */
	private FluxDensity adjust(FluxDensity f) {
		f.normalize();
		
		FluxDensityUnits units = f.getUnits();
		BigDecimal       Jy    = units.toJanskies();
		
		boolean denormalize = false;

		if( Jy.compareTo(FluxDensityUnits.MICROJANSKY.toJanskies()) < 0 ) {
			units = FluxDensityUnits.MICROJANSKY;
			denormalize = true;
		} else if( Jy.compareTo(FluxDensityUnits.JANSKY.toJanskies()) > 0 ) {
			units = FluxDensityUnits.JANSKY;
			denormalize = true;
		}
		
		if( denormalize ){
			f.convertTo(units);
		}
		
		f.setValue(f.getValue());

		return f;
	}
	
	public Temperature getBrightnessTemperature() {
		if(this.needRecalc && getCalcType().equals(CalcType.NOISE)) {
			recalculateRmsNoise();				
		}
		return brightnessTemp.clone();
	}
	
	@XmlElement
	public Angle getApproximateBeamSize() {
		return getBeamSizeAtFrequency(getCenterFrequency());
	}
	
	@XmlElement
	public Angle getNarrowestApproximateBeamSize() {
		// The beam scales with wavelength, so the high edge of the band gives the narrowest beam
		// and the low edge the widest.
		return getBeamSizeAtFrequency(getFrequencyRange().getHighFrequency());
	}
	
	@XmlElement
	public Angle getWidestApproximateBeamSize() {
		return getBeamSizeAtFrequency(getFrequencyRange().getLowFrequency());
	}
	
	/**
	 * Beam size is wavelength over maximum baseline in radians, converted to arcseconds and times
	 * 1.15; natural weighting multiplies by a further 1.5, so a 10 arcsecond ratio gives 11.5
	 * robust or 17.25 natural.
	 */
	private Angle getBeamSizeAtFrequency(Frequency frequency) {
		Distance   wavelength = frequency.makeWave().getWavelength();
		Distance   b_max      = getMaximumSeparationFor(getArrayConfiguration());
		Angle      robustBeamSize = new Angle(wavelength.dividedBy(b_max), ArcUnits.RADIAN)
				.convertTo(ArcUnits.ARC_SECOND)
				.multiplyBy("1.15");
		
		if( getRobustWeighting() ) 
			return robustBeamSize;
		else {
			return robustBeamSize.multiplyBy(new BigDecimal("1.5")); 
		}
	}
	
	/**
	 * Maximum antenna separation per configuration; only the four VALID_CFGS values are mapped and
	 * any other throws.
	 */
	private Distance getMaximumSeparationFor(TelescopeConfiguration config) {
		switch(config) {
			case VLA_A: return new Distance("36.4");
			case VLA_B: return new Distance("11.1");
			case VLA_C: return new Distance("3.4");
			case VLA_D: return new Distance("1.03");
			default:
				throw new IllegalArgumentException("PROGRAMMER ERROR: No maximum separation is known for " + config + "!");
		}
	}
	
	public void setBandwidth(Frequency newBw) {
		// The sampler flags are updated before the bandwidth is stored so wasUsingThreeBit still
		// records the state for the old bandwidth.
		if( ! newBw.equals(this.bandwidth) ) {
			update3BitFlags(newBw);
			this.bandwidth.set(newBw.getValue(), newBw.getUnits());
			updateVelocityBandwidth(this.centerFrequency, this.bandwidth);
			// A frequency-width entry makes that form the one preserved when the centre frequency
			// later changes.
			this.clientPrefersVelocityBandwidth = false;
			this.needRecalc = true;
			this.needHydrogenRecalc = true;
		}
		
		// Once the user supplies a bandwidth it can no longer be the solved quantity, so the
		// calculator switches to solving for noise.
		if(getCalcType().equals(CalcType.BAND_WIDTH)) {
			setCalcType(CalcType.NOISE);
		}
	}
	
	public void setVelocityBandwidth(LinearVelocity newBw) {
		if( ! newBw.equals(this.velocityBandwidth)) {
			this.velocityBandwidth.set(newBw.getValue(), newBw.getUnits());
			// Replaces the bandwidth object with one converted from the velocity width under the
			// radio convention, before the sampler check that depends on it.
			updateBandwidth(this.centerFrequency, this.velocityBandwidth);
			update3BitFlags(bandwidth); //bandwidth changed underneath us
			this.clientPrefersVelocityBandwidth = true;
			this.needRecalc = true;
		}
		// As in setBandwidth, a user-entered width moves the calculator to solving for noise.
		if(getCalcType().equals(CalcType.BAND_WIDTH)) {
			setCalcType(CalcType.NOISE);
		}
	}	

	@Override
	public String toXml() throws XmlSerializationException {
		String result = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(EvlaExposureCalculator.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			StringWriter stringWriter = new StringWriter();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(this, stringWriter);
			
			result = stringWriter.toString();
		} catch(JAXBException ex) {
			throw new XmlSerializationException(ex);
		}
		return result;
	}
	
	/**
	 * Reads the stored fields directly, so unlike getFrequencyRange it never triggers a bandwidth
	 * re-solve.
	 */
	public FrequencyRange getProxiedRange() {
		return new FrequencyRange().setCenterAndWidth(this.centerFrequency, this.bandwidth);
	}

	
	//
	// DIGITAL SAMPLERS
	// ================
	//
	
	public static enum DigitalSamplerChoice { AUTOMATIC, THREE_BIT, EIGHT_BIT };

	/**
	 * Determines if the 3 bit samplers will be used based on various input conditions.
	 * 
	 * @return TRUE if 3 bit samplers will be used.
	 */
	private boolean update3BitFlags(Frequency newBw) {
		wasUsingThreeBit = isUsingThreeBit;
		switch(this.samplerChoice) {
		case AUTOMATIC:
			isUsingThreeBit = newBw.compareTo(MAX_TOTAL_BW_8_BIT) > 0;
			break;
		case EIGHT_BIT:
			isUsingThreeBit = false;
			break;
		case THREE_BIT:
			isUsingThreeBit = true;
			break;
		default:
			throw new RuntimeException("PROGRAMMER ERROR: unknown DigitizerChoice '" + this.samplerChoice + "'.");
		}
		
		return isUsingThreeBit;
	}
	
	public void setDigitalSamplerChoice(DigitalSamplerChoice newChoice) {
		if( ! this.samplerChoice.equals(newChoice)) {
			// A null choice differs from the current one, so it passes the test above and is
			// stored as AUTOMATIC.
			this.samplerChoice = (newChoice != null ? newChoice : DigitalSamplerChoice.AUTOMATIC);
			// getBandwidth may first re-solve the bandwidth in BAND_WIDTH mode, so the flags are
			// set against the current value.
			update3BitFlags(getBandwidth());
			this.needRecalc = true;
		}
	}
	
	public DigitalSamplerChoice getDigitalSamplerChoice() {
		return samplerChoice;
	}
	
	/**
	 * True only when the most recent update3BitFlags call changed the sampler type; getMessages
	 * uses it to announce the switch.
	 */
	public boolean bandwidthCrossedSamplerThreshold() {
		return this.isUsingThreeBit != this.wasUsingThreeBit;
	}
	
	@XmlElement
	public boolean isUsingEightBitSamplers() {
		return !this.isUsingThreeBit;
	}
	
	//
	// TIME ON SOURCE
	//
	
	public void setTimeOnSource(TimeDuration newDuration) {
		if( ! newDuration.equals(this.timeOnSource) ) {
			this.timeOnSource.set(newDuration.getValue(), newDuration.getUnits());
			this.needRecalc = true;
		}
		// Total time is refreshed even when the value is unchanged, keeping it consistent with a
		// possibly new overhead factor.
		updateTimeWithOverhead(this.timeOnSource);
		
		// An entered time cannot also be solved for, so the calculator switches to solving for
		// noise.
		if(getCalcType().equals(CalcType.TIME_ON_SOURCE)) {
			setCalcType(CalcType.NOISE);
		}
	}

	public void setTimeTotal(TimeDuration newDuration) {
		if( ! newDuration.equals(this.timeWithOverhead) ) {
			this.timeWithOverhead.set(newDuration.getValue(), newDuration.getUnits());
			this.needRecalc = true;
		}
		// Derives time on source by dividing the entered total by the overhead multiplier, the
		// inverse of updateTimeWithOverhead.
		updateTimeOnSource(this.timeWithOverhead);
		
		if(getCalcType().equals(CalcType.TIME_ON_SOURCE)) {
			setCalcType(CalcType.NOISE);
		}
	}
	
	//
	// RMS NOISE
	//
	
	public void setRmsNoise(FluxDensity newFlux) {
		// The noise is floored at the current confusion level: any request at or below it is
		// replaced by the confusion value.
		FluxDensity confusion = getConfusionLevel();
		
		if( newFlux.compareTo(confusion) <= 0 ) {
			newFlux = confusion;
		}

		this.rmsNoise.set(newFlux.getValue(), newFlux.getUnits());
		this.needRecalc = true;
		//after rmsNoise is changed
		updateBrightnessTemperature(this.rmsNoise);
		
		// Entering a noise target means noise is now an input, so the calculator switches to
		// solving for time on source.
		if(getCalcType().equals(CalcType.NOISE)) {
			setCalcType(CalcType.TIME_ON_SOURCE);
		}
	}
	
	/** 
	 * Specifying the brightness temperature is a shortcut for entering the corresponding RMS noise.
	 * What the resulting RMS noise will be (given the other quantities) depends not only on the brightness temperature, but also on:
	 *     1)  The central frequency,
	 *     2)  The beam size, which in turn depends on the configuration, so will likely only apply to one configuration.
	 * 
	 * @param newTemp The new brightness temperature.
	 */
	public void setBrightnessTemperature(Temperature newTemp) {
		// Stores the temperature and converts it into an rms noise through updateRmsNoise, which
		// may floor it at the confusion level and rewrite the temperature.
		if( ! newTemp.equals(this.brightnessTemp) ) {
			brightnessTemp.set(newTemp.getValue(), newTemp.getUnits());
			this.needRecalc = true;
			this.needHydrogenRecalc = true;
			updateRmsNoise(brightnessTemp);
		}
		
		// The temperature stands in for a noise target, so the same switch to solving for time on
		// source applies.
		if(getCalcType().equals(CalcType.NOISE)) {
			setCalcType(CalcType.TIME_ON_SOURCE);
		}
	}
	
	public BigDecimal getHydrogenColumnDensity() {		
		// Brings the solved quantity up to date first, because the column density reads brightness
		// temperature and velocity width, which those solves change; TIME_ON_SOURCE mode changes
		// neither.
		if(this.needRecalc) {
			if(getCalcType().equals(CalcType.NOISE)) {
				recalculateRmsNoise();		
			} else if(getCalcType().equals(CalcType.BAND_WIDTH)) {
				recalculateBandwidth();
			} 
		}

		if(this.needHydrogenRecalc) {
			updateHydrogenColumnDensity();
		}
		
		return hydrogenColumnDensity;
	}
	
	@XmlElement(name = "hydrogenColumnDensity")
	public String getHydrogenColumnDensityS() {
		// %4G formats the BigDecimal in general scientific notation with a minimum field width of
		// four.
		return String.format("%4G", getHydrogenColumnDensity());
	}
	
	/**
	 * Uses in-place math instead of the getter or setter so as to avoid cascading calls into updateBandwidth/setBandwidth:
	 *       Since velBandwidth = f(Bandwidth) and Bandwidth = f(velBandwidth) we would have a deep recursion.
	 */
	private void updateHydrogenColumnDensity() {
		// The result is the constant times the brightness temperature in kelvin times the velocity
		// width in km/s, read straight from the fields to avoid triggering bandwidth or velocity
		// recomputation.
		BigDecimal kelvin    = this.brightnessTemp.toUnits(TemperatureUnits.KELVIN);
		BigDecimal kmPerSec  = this.velocityBandwidth.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND);
		BigDecimal constant  = new BigDecimal("1.823e18");
		this.hydrogenColumnDensity = constant.multiply(kelvin).multiply(kmPerSec);
		
		needHydrogenRecalc = false;
	}

	@XmlElement
	public String getTimeOnSourceFormatted()     { return getTimeOnSource().toStringHms(0,0);         }
	
	@XmlElement
	public String getTotalTimeFormatted()        { return getTimeTotal().toStringHms(0,0);            }

	/**
	 * Names the quantity being solved; the other two are treated as user inputs.
	 */
	public static enum CalcType { NOISE, TIME_ON_SOURCE, BAND_WIDTH };
	
	/**
	 * Solves noise in mJy as 1000*SEFD/(sqrt(n(n-1)p*t*bw)*efficiency). With 25 antennas, two
	 * polarizations, one hour, 1 GHz and an SEFD of about 312 Jy, the denominator is about 6.05e7
	 * and the noise about 0.0052 mJy before penalties and confusion.
	 */
	private void recalculateRmsNoise() {
		double noise, sefd, bw, tInt, effC, denominator;
		int n, p;

		this.debugInfo.clear();
		this.debugInfo.put("overheadFactor",getOverheadFactor());
		
		sefd = calcSefd();
		n    = getNumberOfAntennas();
		p    = getNumberOfPolarizations();
		bw   = getBandwidth().toUnits(FrequencyUnits.HERTZ).doubleValue();
		tInt = getTimeOnSource().toUnits(TimeUnits.SECOND).doubleValue();
		effC = getCorrelatorEfficiency();
		
		denominator = ((n*(n-1)*p) * tInt * bw);  
		denominator = Math.sqrt(denominator) * effC;

		double baseNoise = 1000d * sefd / denominator; //in mjy

		if(this.robustWeighting) {
				baseNoise *= WEIGHTING_PENALTY;
		}
		
		if(this.isUsingThreeBit) {
			baseNoise *= THREE_BIT_PENALTY;
		}
		
		// getConfusionLevel is recomputed here from the current band, bandwidth and configuration,
		// not read from the cached field.
		double  confusion = getConfusionLevel().toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue();
		noise = baseNoise;
		
		// Confusion adds in quadrature only when positive, so A and B configurations keep the
		// thermal value unchanged.
		if(confusion > 0) {
			noise = Math.sqrt(Math.pow(baseNoise,2) + Math.pow(confusion,2));
		}

		this.rmsNoise.set(BigDecimal.valueOf(noise), FluxDensityUnits.MILLIJANSKY);
		
		updateBrightnessTemperature(this.rmsNoise);
		// The flag is cleared last, after brightness temperature is updated, so getters called
		// during the solve still see the stale state.
		this.needRecalc = false;
	}

	/**
	 * Sets the rms noise from a brightness temperature, accounting for confusion noise.
	 * @param bT The brightness temperature.
	 */
	private void updateRmsNoise(Temperature bT) {
		double bt = bT.toUnits(TemperatureUnits.KELVIN).doubleValue();
		double lambda = this.getCenterFrequency().makeWave().getWavelength().toUnits(DistanceUnits.CENTIMETER).doubleValue();
		double beam = this.getApproximateBeamSize().toUnits(ArcUnits.ARC_SECOND).doubleValue();
		FluxDensity confusion = this.getConfusionLevel();
		
		// At 8.396 GHz (about 3.57 cm) and a 10 arcsecond beam the factor is about 0.17 K per mJy.
		double factor = BRIGHTNESS_CONVERSION_FACTOR * Math.pow(lambda,2d) / Math.pow(beam, 2d);
		double temp_c = this.calculateConfusionTemp();
		// Temperatures below the confusion temperature clamp the thermal part to zero instead of
		// taking a square root of a negative number.
		double temp_t = Math.sqrt(Math.max(Math.pow(bt, 2)-Math.pow(temp_c, 2),0));
		double thermalNoise = temp_t/factor;

		this.thermalNoise = new FluxDensity(new BigDecimal(thermalNoise),FluxDensityUnits.MILLIJANSKY);

		double totalNoise = Math.sqrt(Math.pow(thermalNoise, 2) + Math.pow(confusion.toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue(), 2));
		FluxDensity newNoise = new FluxDensity(new BigDecimal(totalNoise), FluxDensityUnits.MILLIJANSKY);
		
		// If the total does not exceed the confusion flux, the noise is floored there and the
		// brightness temperature is rewritten to match that floor.
		if( newNoise.compareTo(confusion) <= 0 ) {
			newNoise = confusion;
			updateBrightnessTemperature(newNoise);
		}

		this.rmsNoise.set(newNoise.getValue(), newNoise.getUnits());
		// needRecalc stays raised because the new noise target must now drive a fresh time or
		// bandwidth solve.
		this.needRecalc = true;
	}
	
	/**
	 * Removes confusion flux in quadrature from the noise, converts the rest to kelvin with the
	 * lambda and beam factor, then adds the confusion temperature in quadrature.
	 */
	private void updateBrightnessTemperature(FluxDensity noise) {
		double confusion = getConfusionLevel().toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue();
		double baseNoise = Math.sqrt(Math.max(Math.pow(noise.toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue(),2) - Math.pow(confusion, 2), 0));

		double lambda = this.getCenterFrequency().makeWave().getWavelength().toUnits(DistanceUnits.CENTIMETER).doubleValue();
		double beam = this.getApproximateBeamSize().toUnits(ArcUnits.ARC_SECOND).doubleValue();
		double temp_T = BRIGHTNESS_CONVERSION_FACTOR * Math.pow(lambda,2d)/Math.pow(beam,2d) * baseNoise;
		double temp_c = this.calculateConfusionTemp();
		double brightTempTotal = Math.sqrt(Math.pow(temp_T,2) + Math.pow(temp_c,2));
		this.brightnessTemp.set(new BigDecimal(brightTempTotal), TemperatureUnits.KELVIN);
		this.needHydrogenRecalc = true;
	}

	/**
	 * Solves time as (SEFD/thermal noise)^2/(n(n-1)p*bw*efficiency^2). With calcNumerator near
	 * 9.73e14, 25 antennas, two polarizations and 1 GHz, that gives about 958 seconds before
	 * penalties.
	 */
	private void recalculateTimeOnSource() {
		double tInt, numerator, bw, effC, denominator;
		int n, p;
		
		this.debugInfo.clear();
		this.debugInfo.put("overheadFactor",getOverheadFactor());
		
		numerator   = calcNumerator();
		n           = getNumberOfAntennas();
		p           = getNumberOfPolarizations();
		bw          = getBandwidth().toUnits(FrequencyUnits.HERTZ).doubleValue();
		effC        = getCorrelatorEfficiency();
		denominator =  (n*(n-1)) * p * bw * Math.pow(effC,2);
		tInt        = numerator / denominator;

		if(this.robustWeighting) {
			// 1.44 is the square of WEIGHTING_PENALTY, since time scales with the inverse square
			// of the noise.
			tInt *= 1.44;
		}

		if(this.isUsingThreeBit) {
			tInt *= THREE_BIT_PENALTY * THREE_BIT_PENALTY;
		}
		
		this.timeOnSource.set( BigDecimal.valueOf(tInt), TimeUnits.SECOND);
		// Total time must follow the new time on source through the current overhead multiplier.
		updateTimeWithOverhead(this.timeOnSource);
		
		this.needRecalc = false;
	}

	private void updateTimeOnSource(TimeDuration grossTime) {
		// The gross time is divided by the overhead multiplier to recover the net time.
		this.timeOnSource.set(grossTime).divideBy(getOverheadMultiplier());
	}
	
	private void updateTimeWithOverhead(TimeDuration netTime) {
		// For example, with a multiplier of 1.3 one hour on source becomes 1.3 hours in total.
		this.timeWithOverhead.set(netTime).multiplyBy(getOverheadMultiplier());
	}
	
	/**
	 * Iteration stops once the bandwidth moves by at most 1 Hz between passes, or after 100
	 * passes.
	 */
	private static final double BW_DELTA_TOLERANCE = 1.0;  //1 Hz
	private static final int    MAX_BW_ITERATIONS  = 100;
	/**
	 * Solves bandwidth with the same formula as time, using t in place of bw, and repeats because
	 * choosing 3-bit samplers raises the needed bandwidth, which can in turn change the SEFD
	 * average and the confusion range.
	 */
	private void recalculateBandwidth() {
		double tInt, numerator, bw, effC, denominator;
		int n, p;
		
		this.debugInfo.clear();
		this.debugInfo.put("overheadFactor",getOverheadFactor());
		
		// Due to the automatic digitizer selection feature (the 15% penalty for 3-bit)
		// it is necessary to repeatedly recalculate the minimum bandwidth until it stops changing.  
		int iteration = 0;
		// Starting the previous value at -2 makes the first comparison exceed the tolerance, so at
		// least one pass always runs.
		double prevBwHz = -2.0;
		double currBwHz = this.bandwidth.toUnits(FrequencyUnits.HERTZ).doubleValue();
		
		while( Math.abs(prevBwHz - currBwHz) > BW_DELTA_TOLERANCE && ++iteration <= MAX_BW_ITERATIONS ) {
			prevBwHz    = currBwHz;
			numerator   = calcNumerator();
			n           = getNumberOfAntennas();
			p           = getNumberOfPolarizations();
			tInt        = getTimeOnSource().toUnits(TimeUnits.SECOND).doubleValue();
			effC        = getCorrelatorEfficiency();
			denominator = (n*(n-1)) * p * tInt * Math.pow(effC,2);
			bw          = numerator / denominator;

			if(this.robustWeighting) {
				bw *= 1.44;
			}
			
			this.bandwidth.set(BigDecimal.valueOf(bw), FrequencyUnits.HERTZ);
			
			// When the new width selects 3-bit samplers the width grows by 1.3225; for example 3
			// GHz becomes about 3.97 GHz.
			if( update3BitFlags(this.bandwidth) ) {
				bw = bw * (THREE_BIT_PENALTY * THREE_BIT_PENALTY); //3-bit noise penalty, squared
				this.bandwidth.set(BigDecimal.valueOf(bw), FrequencyUnits.HERTZ);
			}
			
			currBwHz = this.bandwidth.toUnits(FrequencyUnits.HERTZ).doubleValue();
		};
		
		// The velocity width is refreshed only after the loop settles, and the column density is
		// marked stale because it reads that width.
		updateVelocityBandwidth(this.centerFrequency, this.bandwidth);
		this.needRecalc = false;
		this.needHydrogenRecalc = true;
	}

	private void updateBandwidth(Frequency center, LinearVelocity vBw) {
		// Replaces the bandwidth object rather than updating it in place; setCenterFrequency and
		// setVelocityBandwidth both rely on that.
		this.bandwidth = VelocityConvention.RADIO.getApproximateBandwidth(center, vBw).normalize();
		
		this.needHydrogenRecalc = true;
	}
	
	private void updateVelocityBandwidth(Frequency center, Frequency width) {
		FrequencyRange skyRange = new FrequencyRange(center).changeWidthTo(width);
		// The velocity width is derived from a range centred on the sky frequency, using the radio
		// velocity convention.
		this.velocityBandwidth = VelocityConvention.RADIO.getApproximateVelocityCoverage(skyRange);
	}

	//Squared SEFD over squared thermal noise, both in mJy
	private double calcNumerator() {
		double baseNoiseSquared, sefd, totalNoise, confusion;
		
		// The SEFD is converted from Jy to mJy so its square matches the noise squared in mJy
		// squared.
		sefd         = calcSefd() * 1e3;					//from Jy to mJy
		totalNoise   = getRmsNoise().toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue();			//in mJy
		confusion    = getConfusionLevel().toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue();		//in mJy
		// Confusion is removed in quadrature from the total noise target, leaving only the thermal
		// part that observing time or bandwidth can reduce.
		baseNoiseSquared = Math.max(Math.pow(totalNoise,2) - Math.pow(confusion,2), 0);				//in mJy^2 --So sqrt(variance) in mJy.
		
		// A zero thermal part would make the quotient infinite, so it is replaced by one
		// microjansky squared, 1e-6 mJy squared; for 312 Jy and 0.01 mJy this branch is not taken
		// and the result is about 9.73e14.
		if(baseNoiseSquared == 0) {
			baseNoiseSquared = Math.pow(EPSILON_FLUX.toUnits(FluxDensityUnits.MILLIJANSKY).doubleValue(), 2);
		} 

		return Math.pow(sefd,2) / baseNoiseSquared;		  
	}

	/**
	 * Fallback aperture efficiency per band, used when the SEFD resource is missing or has no
	 * table for the band.
	 */
	private double getDefaultAntennaEfficiency(ReceiverBand band) {
		double efficiency = 0.0;
		switch(band) {
		case EVLA_4:  efficiency=0.15; break;
		case EVLA_P:  efficiency=0.40; break;
		case EVLA_L:  efficiency=0.55; break;
		case EVLA_S:  efficiency=0.60; break;
		case EVLA_C:  efficiency=0.69; break;
		case EVLA_X:  efficiency=0.63; break;
		case EVLA_Ku: efficiency=0.58; break;
		case EVLA_K:  efficiency=0.40; break;
		case EVLA_Ka: efficiency=0.37; break;
		case EVLA_Q:  efficiency=0.35; break;

		default:
			throw new RuntimeException("Unexpected band '" + band + "' found in getAntennaEfficiency(band).");
		}
		
		return efficiency;
	}

	/**
	 * Fallback system temperature per band in kelvin, used under the same conditions as the
	 * default efficiency.
	 */
	private double getDefaultSystemTemperature(ReceiverBand band) {
		double temperature = 0.0;
		switch(band) {
		case EVLA_4:  temperature=5500; break;
		case EVLA_P:  temperature= 165; break;
		case EVLA_L:  temperature=  35; break;
		case EVLA_S:  temperature=  35; break;
		case EVLA_C:  temperature=  45; break;
		case EVLA_X:  temperature=  35; break;
		case EVLA_Ku: temperature= 120; break;
		case EVLA_K:  temperature=  65; break;
		case EVLA_Ka: temperature=  80; break;
		case EVLA_Q:  temperature=  80; break;

		default:
			throw new RuntimeException("Unexpected band '" + band + "' found in getDefaultSystemTemperature(band).");
		}
		
		return temperature;
	}
	
	//The calculated value is in Jy
	private double calcSefd() {
		double sefd=0.0, excessSysTemp, baseSysTemp, antennaEfficiency;
		// The resource is loaded lazily on first use rather than in the constructor.
		if( ! sefdsWereLoaded ) {
			loadSefds();
		}
		
		ReceiverBand band = getReceiverBand();
		
		// Average over the frequency range covered by the bandwidth.
		baseSysTemp      = 0;
		antennaEfficiency = 1;
		// Loaded tables are averaged over the covered bandwidth; otherwise the per-band defaults
		// apply.
		if( (sefdsWereLoaded && this.sefdLoader.getSystemTemperatures(band) != null) ) {
			LinearInterpolator tSysCalcr = sefdLoader.getSystemTemperatures(band);
			LinearInterpolator antEffCalcr = sefdLoader.getAntennaApEffs(band);
			baseSysTemp      = getValue(tSysCalcr);
			antennaEfficiency = getValue(antEffCalcr);
		} else {
			baseSysTemp      = getDefaultSystemTemperature(band);
			antennaEfficiency = getDefaultAntennaEfficiency(band);
		}
		
		excessSysTemp = calcExcessTsys();
		
		// With X-band defaults and no excess, 5.62*35/0.63 gives about 312 Jy.
		sefd = SEFD_CONST * (baseSysTemp + excessSysTemp) / antennaEfficiency;
		
		// Recording the values here lets getDebugInformation show how the SEFD of the latest solve
		// was built.
		this.debugInfo.put("confusion",getConfusionLevel().toString());
		this.debugInfo.put("sysTempBase",baseSysTemp);
		this.debugInfo.put("sysTempExcess",excessSysTemp);
		this.debugInfo.put("antennaEfficiency",antennaEfficiency);
		this.debugInfo.put("sefd",sefd);

		return sefd;
	}

	/** 
	 * Accounts for the increase in system temperature due to atmospheric opacity at the current elevation.
	 * Contribution is 0 in P band.
	 */			
	private double calcExcessTsys() {
		// P band skips the opacity term and returns zero.
		if(getReceiverBand().equals(ReceiverBand.EVLA_P)) {
			return 0;
		}
		
		Latitude zenithLatitude = ZENITH.clone().subtract(this.elevation);
		double secantZ = Double.POSITIVE_INFINITY;
		// A zero elevation would make the secant undefined, so it is left infinite and
		// exp(-tau*secant) becomes zero.
		if(this.elevation.getValue().compareTo(BigDecimal.ZERO) != 0) {
			secantZ = zenithLatitude.toAngle().secant();
		}
		double tau  = this.opacityTable.getOpacity(this.centerFrequency);
		double tMax = 270;
		
		this.debugInfo.put("zenithAngle", zenithLatitude.toUnits(ArcUnits.DEGREE).doubleValue());
		this.debugInfo.put("zenithSecant", secantZ);
		this.debugInfo.put("opacity",tau);
		
		// At elevation 30 degrees (secant 2) with tau 0.1 this gives 270*(0.905-0.819), about 23.2
		// K; at the zenith the secant is 1 and the excess is zero.
		return tMax * (Math.exp(-tau) - Math.exp(-tau * secantZ));
	}
	
	private static final String SEFD_FILE_NAME = "sefds_may2018v1.xml";
	/**
	 * On failure the flag stays false and calcSefd retries on its next call.
	 */
	private void loadSefds() {
		try {
			this.sefdLoader.loadFrom(getClass().getResource(SEFD_FILE_NAME));
			this.sefdsWereLoaded = true;
		} catch(Exception ex) {
			LOG.warn("Unable to load Tsys values from " + SEFD_FILE_NAME + ".  Will use defaults for each band.",ex);
		}
	}
	
	private static final String OVERHEAD_FILE_NAME = "expCalcOverheads.xml";
	/**
	 * Like loadSefds, a failure is only logged and the load is retried on the next overhead
	 * update.
	 */
	private void loadOverheads() {
		try {
			this.overheadLoader.loadFrom(getClass().getResource(OVERHEAD_FILE_NAME));
			this.overheadsWereLoaded = true;
		} catch(Exception ex) {
			LOG.warn("Unable to load overhead values from " + OVERHEAD_FILE_NAME + ".  Will zero for each band/cfg combination.",ex);
		}
	}
	
	/**
	 * Update value after band crossing change or change to array configuration.
	 * @return The new overhead factor.
	 */
	private BigDecimal updateOverheadFactor() {
		// Loads the overhead table on first use, then looks up the factor for the current
		// configuration and band.
		if( ! overheadsWereLoaded ) {
			loadOverheads();
		}
		this.overheadFactor = this.overheadLoader.getOverheadFactor(getArrayConfiguration(),getReceiverBand());
		
		// Total time is re-derived right away so it reflects the new factor.
		updateTimeWithOverhead(this.timeOnSource);
		
		return this.overheadFactor;
	}

	public double getOverheadFactor() {
		return getOverheadMultiplier().doubleValue();
	}

	/**
	 * Both the total-time and time-on-source conversions go through this multiplier.
	 */
	private BigDecimal getOverheadMultiplier() {
		return this.overheadFactor;
	}
	
	private double getValue(LinearInterpolator table) {
		// Averages the table over the span centre plus and minus half the bandwidth in MHz; 8396
		// MHz and 256 MHz span 8268 to 8524.
		double clientCenterMHz = getCenterFrequency().toUnits(FrequencyUnits.MEGAHERTZ).doubleValue();
		double clientHalfBwMHz = bandwidth.toUnits(FrequencyUnits.MEGAHERTZ).doubleValue() / 2.0;

		return table.getWeightedAverageOver(clientCenterMHz - clientHalfBwMHz, clientCenterMHz + clientHalfBwMHz);
	}
	
	@XmlAttribute(name="version", required=true)
	public String getVersionInfo() {
		return ModelUtility.getVersion();
	}

	/**
	 * Folds seventeen getter values into a long with multiplier 17, overflow wrapping silently;
	 * the getters may run lazy recalculations, and the order of the terms affects the result.
	 */
	public long calculatePartialHashCode() {
		long hash = 37;
		long c = 17;
		hash = c * hash + getArrayConfiguration().hashCode();   //.ArrayConfiguration
		hash = c * hash + getBandwidth().hashCode();            //.Bandwidth
		hash = c * hash + getBrightnessTemperature().hashCode();//.BrightnessTemperature
		hash = c * hash + getCalcType().hashCode();             //.CalculationType
		hash = c * hash + getCenterFrequency().hashCode();      //.CenterFrequency
		hash = c * hash + getDigitalSamplerChoice().hashCode(); //.DigitalSamplerChoice
		hash = c * hash + getElevation().hashCode();            //.ElevationAngle
		hash = c * hash + getNumberOfAntennas();                //.NumberOfAntennas
		hash = c * hash + getNumberOfPolarizations();           //.NumberOfPolarizations
		hash = c * hash + getRmsNoise().hashCode();             //.RmsNoise
		hash = c * hash + new Boolean(getRobustWeighting()).hashCode(); //.RobustWeighting
		hash = c * hash + getTimeOnSource().hashCode();         //.TimeOnSource
		hash = c * hash + getTimeTotal().hashCode();            //.TotalTime
		hash = c * hash + getVelocityBandwidth().hashCode();    //.VelocityBandwidth
		hash = c * hash + new Double(getZenithOpacityAt22GHz()).hashCode(); //.ZenithOpacityAt22GHz
		hash = c * hash + new Boolean(isUsingEightBitSamplers()).hashCode(); //.Use8BitSamplers
		hash = c * hash + new Boolean(isUsingHigherReceiverBand()).hashCode(); //.UseHigherBandOverlap
		return hash;
	}
	
	@XmlElementWrapper(name="messages")
	@XmlElement(name="message")
	public List<ExposureCalculatorMessage> getMessages() {
		List<ExposureCalculatorMessage> result = new ArrayList<>();
				
		if(bandwidthCrossedSamplerThreshold()) {
			result.add(tellUserSwitchedSamplers(isUsingEightBitSamplers()));
		}
		
		testBandwidth(result);

		testTime(result);

		return result;
	}
	
	/**
	 * Add any necessary messages regarding bandwidth or band choice.
	 * 
	 * @param messages Container to hold any messages.
	 */
	private void testBandwidth(List<ExposureCalculatorMessage> messages) {
		ReceiverBand band   = getReceiverBand();
		Frequency    userBw = getBandwidth();

		Frequency rcvrMax = band.getWidestRange().getWidth();
		
		boolean widerThanReceiver   = userBw.compareTo(rcvrMax) > 0;
		boolean widerThanCorrelator = userBw.compareTo(WIDAR_MAX_BW) > 0;

		// Only the first matching case in this chain adds a message, so band 4 and P band suppress
		// the width warnings.
		if(band.equals(ReceiverBand.EVLA_4)) {
			messages.add(tellUserBand4());
		} else if(band.equals(ReceiverBand.EVLA_P)) {
			messages.add(tellUserBandP(userBw));
		} else if(widerThanCorrelator && widerThanReceiver) {
			messages.add(tellUserWiderThanBoth(rcvrMax));
		} else if(widerThanCorrelator && ! widerThanReceiver) {
			messages.add(tellUserWiderThanCorrelator());
		} else if( ! widerThanCorrelator && widerThanReceiver) {
			messages.add(tellUserWiderThanReceiver(rcvrMax));
		} else if( (band.equals(ReceiverBand.EVLA_L) && userBw.compareTo(SUGGESTED_BW_MAX_L) > 0) ||
				(band.equals(ReceiverBand.EVLA_S) && userBw.compareTo(SUGGESTED_BW_MAX_S) > 0)  
				) {
			messages.add(tellUserWiderThanSuggested(band));
		}

		//RFI warnings when bw >= 50 MHz on L, S, C, X, Ku bands.
		if(userBw.toUnits(FrequencyUnits.MEGAHERTZ).doubleValue() >= 50) {
			// The RFI warning is independent of the chain above and applies to L, S, C, X and Ku
			// bands at 50 MHz or more.
			if( band.equals(ReceiverBand.EVLA_L)  || band.equals(ReceiverBand.EVLA_S)  || band.equals(ReceiverBand.EVLA_C) ||
					band.equals(ReceiverBand.EVLA_X) || band.equals(ReceiverBand.EVLA_Ku)
					) {
				messages.add(tellUserRFI(band));
			}
		}
	}
	
	/**
	 * @param messages The list of messages to display to the user.
	 */
	private void testTime(List<ExposureCalculatorMessage> messages) {
		TimeDuration td = getTimeOnSource();
		// The time counts as user input whenever it is not being solved for, which picks the
		// wording of the warning.
		boolean isUserInput = ! getCalcType().equals(CalcType.TIME_ON_SOURCE);

		// At most one time warning is added, since the two thresholds are mutually exclusive
		// checks.
		if( td.compareTo(LOTS_OF_TIME) >= 0 ) {
			messages.add(tellUserTooMuchTime(isUserInput));
		} else if( td.compareTo(NOT_MUCH_TIME) <= 0 ) {
			messages.add(tellUserNotMuchTime(isUserInput));
		}
	}
	
	/**
	 * The 15% penalty note is only added when the switch is to 3-bit samplers.
	 */
	private ExposureCalculatorMessage tellUserSwitchedSamplers(boolean using8bit) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("The calculations now reflect the use of the ");
		userMsg.append(using8bit ? "8-bit" : "3-bit");
		userMsg.append(" digital samplers.  ");
		if(!using8bit) {
			userMsg.append("Compared to the 8-bit samplers there is about a 15% sensitivity ");
			userMsg.append("penalty when using the 3-bit samplers.");
		}
		return ExposureCalculatorMessage.info("Samplers have been switched to " + (using8bit ? "8-bit" : "3-bit"),userMsg.toString());
	}
	
	private ExposureCalculatorMessage tellUserBand4() {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("We are currently performing tests on the 74 MHz receiver to determine the possible bandwidth.  ");
		userMsg.append("Your entered bandwidth will be used in the calculations.  ");
		userMsg.append("Observations with the 74 MHz receiver are likely to be confusion limited for any configuration.");
		return ExposureCalculatorMessage.info("4 Band is probably confusion-limited",userMsg.toString());
	}
	
	private ExposureCalculatorMessage tellUserBandP(Frequency userBw) {
		StringBuilder userMsg = new StringBuilder();
		// Relies on Frequency.equals, so the recommendation appears unless both centre and
		// bandwidth match the suggested values.
		if(!getCenterFrequency().equals(SUGGESTED_CENTER_P) || !userBw.equals(SUGGESTED_BW_P)){
			userMsg.append("For P-band Example Observatory strongly recommends that you use a center frequency of 370 MHz and a bandwidth of 200 MHz.").append(StringUtil.EOL);
			userMsg.append(StringUtil.EOL);
		}
		userMsg.append("RFI-limiting bandwidth is already accounted for in the sensitivity calculation.  ");
		userMsg.append("The sensitivity in P-band is also affected by galactic latitude and longitude. ");
		userMsg.append("Please see the P-band Special Case section of the <a href=\"");
		userMsg.append("https://docs.example/ect-pband");
		userMsg.append("\">exposure calculator page.</a> ");
		return ExposureCalculatorMessage.info("P Band information",userMsg.toString());
	}
	
	private ExposureCalculatorMessage tellUserRFI(ReceiverBand band) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("At this frequency band, part of the selected bandwidth may be severely affected by RFI. ");
		userMsg.append("Visit the following web page for the RFI information at the VLA:\n");
		userMsg.append("https://docs.example/facilities/vla/docs/manuals/obsguide/modes/rfi");
		String bandInfo = "\nOf the %s GHz frequency span of the %s-band, up to %s could be affected by RFI.";
		// Only the five bands that testBandwidth forwards get a band-specific line; any other band
		// adds none.
		switch(band) {
		case EVLA_L  : 
			userMsg.append(String.format(bandInfo,"1-2","L","40%")); 
			break;
		case EVLA_S  : 
			userMsg.append(String.format(bandInfo,"2-4","S","25%")); 
			break;
		case EVLA_C  : 
			userMsg.append(String.format(bandInfo,"4-8","C","15%")); 
			break;
		case EVLA_X  : 
			userMsg.append(String.format(bandInfo,"8-12","X","15%")); 
			break;
		case EVLA_Ku : 
			userMsg.append(String.format(bandInfo,"12-18","Ku","12%")); 
			break;
		}

		userMsg.append(" This should be properly accounted for while estimating the rms noise.");
		return ExposureCalculatorMessage.info("Severe RFI effects",userMsg.toString());
	}
	
	/**
	 * Reports both limits, but the entered bandwidth is still used in the calculation.
	 */
	private ExposureCalculatorMessage tellUserWiderThanBoth(Frequency bandMax) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("The entered bandwidth is greater than both that of the chosen receiver band (");
		userMsg.append(bandMax).append(") and that of the correlator (");
		userMsg.append(WIDAR_MAX_BW).append(") but will be used in the calculations.");
		return ExposureCalculatorMessage.info("Bandwidth is wider than the instrument can provide",userMsg.toString());
	}
	
	private ExposureCalculatorMessage tellUserWiderThanReceiver(Frequency bandMax) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("The entered bandwidth is greater than that of the chosen receiver band (");
		userMsg.append(bandMax).append(")  but will be used in the calculations.");
		return ExposureCalculatorMessage.info("Bandwidth is wider than the receiver band",userMsg.toString());
	}
	
	private ExposureCalculatorMessage tellUserWiderThanCorrelator() {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("The entered bandwidth is greater than that of the correlator (");
		userMsg.append(WIDAR_MAX_BW).append(") but will be used in the calculations.");
		return ExposureCalculatorMessage.info("Bandwidth is wider than the correlator",userMsg.toString());
	}
		
	/**
	 * Chooses the L-band limit for L and the S-band limit otherwise, matching the two bands
	 * testBandwidth checks.
	 */
	private ExposureCalculatorMessage tellUserWiderThanSuggested(ReceiverBand band) {
		StringBuilder userMsg = new StringBuilder();
		Frequency max = band.equals(ReceiverBand.EVLA_L) ? SUGGESTED_BW_MAX_L : SUGGESTED_BW_MAX_S;
		userMsg.append("For ").append(band.getDisplayName());
		userMsg.append("-band bandwidths larger than ").append(max);
		userMsg.append(" should not be used.");
		return ExposureCalculatorMessage.info("Bandwidth exceeds suggested limits",userMsg.toString());
	}
	
	/**
	 * The closing sentence depends on whether the time was entered or solved.
	 */
	private ExposureCalculatorMessage tellUserTooMuchTime(boolean userInput) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("That is a lot of VLA time on one source.  ");
		if(userInput) {
			userMsg.append("Did you make a mistake?");
		} else {
			userMsg.append("You may want to change your values for noise and bandwidth.");
		}
		return ExposureCalculatorMessage.info("Exposure is too long",userMsg.toString());
	}

	private ExposureCalculatorMessage tellUserNotMuchTime(boolean userInput) {
		StringBuilder userMsg = new StringBuilder();
		userMsg.append("That is not a lot of time to spend on a source.  ");
		if(userInput) {
			userMsg.append("Did you make a mistake?");
		} else {
			userMsg.append("You may want to change your values for noise and bandwidth.");
		}
		return ExposureCalculatorMessage.info("Exposure is too short",userMsg.toString());
	}
	
	/**
	 * Builds a default calculator and prints its indented XML to standard output, printing any
	 * JAXB error instead.
	 */
	public static void main(String [] args) {
		EvlaExposureCalculator calculator = new EvlaExposureCalculator();
		
		try {
			JAXBContext jc = JAXBContext.newInstance(EvlaExposureCalculator.class);
			Marshaller m = jc.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,true);
			m.marshal(calculator,System.out);
		} catch(JAXBException e) {
			e.printStackTrace();
		}
	}
}
