package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/**
 * The receiver bands of the EVLA. The nominal range is the band's published span; the widest range
 * is what the receiver can be tuned to, reaching a little into its neighbours. Frequencies in GHz.
 */
public enum ReceiverBand {
	EVLA_4 ("4",  "0.058", "0.084", "0.054", "0.086"),
	EVLA_P ("P",  "0.224", "0.480", "0.200", "0.500"),
	EVLA_L ("L",  "1.0",   "2.0",   "0.7",   "2.1"),
	EVLA_S ("S",  "2.0",   "4.0",   "1.9",   "4.2"),
	EVLA_C ("C",  "4.0",   "8.0",   "3.8",   "8.2"),
	EVLA_X ("X",  "8.0",   "12.0",  "7.8",   "12.3"),
	EVLA_Ku("Ku", "12.0",  "18.0",  "11.8",  "18.2"),
	EVLA_K ("K",  "18.0",  "26.5",  "17.8",  "26.8"),
	EVLA_Ka("Ka", "26.5",  "40.0",  "26.2",  "40.2"),
	EVLA_Q ("Q",  "40.0",  "50.0",  "39.8",  "50.2");

	private final String displayName;
	/**
	 * Four GHz strings in order: nominal low, nominal high, widest low, widest high.
	 */
	private final String[] ghz;

	ReceiverBand(String displayName, String... ghz) {
		this.displayName = displayName;
		this.ghz = ghz;
	}

	public String getDisplayName() {
		return displayName;
	}

	public FrequencyRange getNominalRange() {
		// Each call builds a new range, so a caller can change it without touching the band.
		return new FrequencyRange(new Frequency(ghz[0]), new Frequency(ghz[1]));
	}

	public FrequencyRange getWidestRange() {
		return new FrequencyRange(new Frequency(ghz[2]), new Frequency(ghz[3]));
	}

	/** The band of the given name, in any letter case, e.g. "EVLA_Ku". */
	public static ReceiverBand fromString(String name) {
		for(ReceiverBand band : values()) {
			// Matches the constant name, not the display name: "evla_ku" works but "Ku" does not.
			// A null name throws NullPointerException.
			if(band.name().equalsIgnoreCase(name.trim())) {
				return band;
			}
		}
		throw new IllegalArgumentException("No receiver band is named '" + name + "'.");
	}
}
