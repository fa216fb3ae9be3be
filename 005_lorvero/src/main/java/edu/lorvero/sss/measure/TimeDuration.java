package edu.lorvero.sss.measure;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A length of time; a plain number is read as hours, and none as zero. */
public class TimeDuration extends Measure<TimeUnits, TimeDuration> {
	private static final long serialVersionUID = 1L;
	private static final BigDecimal SIXTY = BigDecimal.valueOf(60);

	public TimeDuration() {
		this("0");
	}

	public TimeDuration(String hours) {
		// A string that is not a number throws NumberFormatException.
		this(new BigDecimal(hours), TimeUnits.HOUR);
	}

	public TimeDuration(BigDecimal value, TimeUnits units) {
		super(value, units);
	}

	/**
	 * Formats as hours, minutes and seconds, e.g. "1h 02m 03s".
	 *
	 * @param hourDigits      least number of digits for the hours (zero-padded)
	 * @param secondDecimals  decimal places of the seconds
	 */
	public String toStringHms(int hourDigits, int secondDecimals) {
		// Rounding comes first so a carry reaches the minutes: 59.996 s at two decimals becomes
		// 60.00 and shows as "0h 01m 00.00s".
		BigDecimal secs = toUnits(TimeUnits.SECOND).setScale(secondDecimals, RoundingMode.HALF_UP);
		// The sign is taken after rounding, so a value that rounds to zero shows no minus.
		String sign = secs.signum() < 0 ? "-" : "";
		secs = secs.abs();
		BigDecimal[] minSec = secs.divideAndRemainder(SIXTY);
		BigDecimal[] hourMin = minSec[0].divideAndRemainder(SIXTY);
		// A width below 1 is raised to 1, because a zero width would make an invalid format.
		String hours = String.format("%0" + Math.max(hourDigits, 1) + "d", hourMin[0].intValue());
		String seconds = minSec[1].toPlainString();
		// Pads to two integer digits, so 3.5 s shows as 03.5.
		if(minSec[1].compareTo(BigDecimal.TEN) < 0) {
			seconds = "0" + seconds;
		}
		return String.format("%s%sh %02dm %ss", sign, hours, hourMin[1].intValue(), seconds);
	}
}
