package edu.lorvero.sss.measure;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * What all measures share: a decimal value in one of the measure's units. Setting, conversion and
 * arithmetic change this measure and return it; use clone() for an independent copy. Two measures
 * are equal when they are the same amount, whatever their units.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Measure<U extends Enum<U> & Measure.Unit, M extends Measure<U, M>>
		implements Comparable<M>, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * DECIMAL64 keeps 16 significant digits. Divisions and multiplyBy round to it, while add,
	 * subtract and same-unit toUnits stay exact.
	 */
	static final MathContext MC = MathContext.DECIMAL64;

	/** A unit of a measure; its size is given in one base unit shared by the measure's units. */
	public interface Unit {
		BigDecimal size();
	}

	protected BigDecimal value;
	protected U units;

	protected Measure(BigDecimal value, U units) {
		this.value = value;
		this.units = units;
	}

	@SuppressWarnings("unchecked")
	private M self() {
		// M is declared as the subclass itself, so each subclass gets its own type back from the
		// chained setters.
		return (M) this;
	}

	@XmlValue
	public BigDecimal getValue() {
		return value;
	}

	public U getUnits() {
		return units;
	}

	@XmlAttribute(name = "units")
	String getUnitsName() {
		// Written as the enum constant name, e.g. GIGAHERTZ, not the symbol toString gives.
		return units.name();
	}

	public M set(BigDecimal newValue, U newUnits) {
		this.value = newValue;
		this.units = newUnits;
		return self();
	}

	public M set(M other) {
		return set(other.value, other.units);
	}

	public BigDecimal toUnits(U target) {
		if(target == units) {
			return value;
		}
		// Converts through the base unit: 3 GHz to MHz is 3 × 1E9 / 1E6 = 3000, rounded to 16
		// digits.
		return value.multiply(units.size()).divide(target.size(), MC);
	}

	public M convertTo(U target) {
		return set(toUnits(target), target);
	}

	/** Expresses the value in the largest unit in which it is at least 1. */
	public M normalize() {
		// Compared in base units so units of any size rank by amount. The sign is dropped so a
		// negative value picks the same unit as its magnitude, e.g. 2500 Hz gives 2.5 kHz.
		BigDecimal base = value.multiply(units.size()).abs();
		if(base.signum() == 0) {
			return self();
		}
		U best = null, smallest = null;
		for(U u : units.getDeclaringClass().getEnumConstants()) {
			if(smallest == null || u.size().compareTo(smallest.size()) < 0) {
				smallest = u;
			}
			if(u.size().compareTo(base) <= 0 && (best == null || u.size().compareTo(best.size()) > 0)) {
				best = u;
			}
		}
		// A value below every unit's size, e.g. 0.5 Hz, falls back to the smallest unit.
		return convertTo(best != null ? best : smallest);
	}

	public M add(M other) {
		// The other measure is converted to this one's units and is left unchanged.
		return set(value.add(other.toUnits(units)), units);
	}

	public M subtract(M other) {
		return set(value.subtract(other.toUnits(units)), units);
	}

	public M multiplyBy(BigDecimal factor) {
		return set(value.multiply(factor, MC), units);
	}

	public M multiplyBy(String factor) {
		return multiplyBy(new BigDecimal(factor));
	}

	public M divideBy(BigDecimal divisor) {
		return set(value.divide(divisor, MC), units);
	}

	public M divideBy(String divisor) {
		return divideBy(new BigDecimal(divisor));
	}

	BigDecimal inBase() {
		return value.multiply(units.size());
	}

	@Override
	public int compareTo(M other) {
		// Compares exact base amounts, so 1000 Hz equals 1 kHz.
		return inBase().compareTo(other.inBase());
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
		// Only measures of the same class are equal, so a Latitude never equals an Angle of the
		// same amount.
		return o != null && o.getClass() == getClass() && compareTo((M) o) == 0;
	}

	@Override
	public int hashCode() {
		// Trailing zeros are stripped so amounts equal by compareTo hash alike: 1000 Hz and 1 kHz
		// both hash as 1E+3.
		return inBase().stripTrailingZeros().hashCode();
	}

	@Override
	@SuppressWarnings("unchecked")
	public M clone() {
		try {
			// A shallow copy is enough because value is an immutable BigDecimal and units an enum
			// constant, and the setters replace them rather than change them.
			return (M) super.clone();
		} catch(CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// toPlainString avoids exponent form, e.g. a value of 2.50 in kHz prints as "2.5 kHz".
		return value.stripTrailingZeros().toPlainString() + " " + units;
	}
}
