package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.FrequencyRange;

/** A baseband of a correlator: a named slice of sky frequencies fed to it. */
public interface CorrelatorBaseband
  {
  /**
   * A baseband name, such as "A0/C0" for WIDAR.
   */
  String getName();

  /** The sky frequencies this baseband carries under the current tuning. */
  FrequencyRange getProxiedRange();
  }
