package edu.lorvero.sss.model.resource;

import java.util.Arrays;
import java.util.List;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/** Telescopes and the receiver bands they carry. */
public enum TelescopeType {
	EVLA(ReceiverBand.values());

	private final List<ReceiverBand> receivers;

	TelescopeType(ReceiverBand... receivers) {
		// A fixed-size list holding the bands in declaration order.
		this.receivers = Arrays.asList(receivers);
	}

	public List<ReceiverBand> getReceivers() {
		return receivers;
	}

	/**
	 * The receiver whose widest range contains the center of the given range, or else the one whose
	 * widest range lies closest to it.
	 */
	public ReceiverBand selectBestReceiverFor(FrequencyRange range) {
		Frequency center = range.getCenterFrequency();
		ReceiverBand best = null;
		Frequency bestGap = null;
		for(ReceiverBand rb : receivers) {
			FrequencyRange widest = rb.getWidestRange();
			// The gap is negative inside a widest range, and lowest where the range's high end
			// lies farthest above the center. At an 8.0 GHz center, C gives -0.2 and X gives -4.3,
			// so X is chosen.
			Frequency gap = center.compareTo(widest.getLowFrequency()) < 0
					? widest.getLowFrequency().subtract(center)
					: center.clone().subtract(widest.getHighFrequency());
			// A strict less-than keeps the earlier band when two gaps tie.
			if(bestGap == null || gap.compareTo(bestGap) < 0) {
				best = rb;
				bestGap = gap;
			}
		}
		return best;
	}
}
