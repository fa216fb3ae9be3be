package edu.lorvero.sss.model.resource;

/** The antenna configurations of the VLA, from the most extended (A) to the most compact (D). */
public enum TelescopeConfiguration {
	/**
	 * ExpCalcOverheadLoader uses these names as XML attribute names, so renaming one changes which
	 * attribute is read.
	 */
	VLA_A, VLA_B, VLA_C, VLA_D
}
