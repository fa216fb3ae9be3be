package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;

/** An observing resource: the antenna electronics and the WIDAR correlator they feed. */
public class Resource
  {
  /**
   * One WIDAR configuration per resource, fed by its own antenna electronics, which start on the X
   * band.
   */
  private final EvlaWidarConfiguration widar
    = new EvlaWidarConfiguration(new EvlaAntennaElectronics());

  public Resource()
    {
    }

  /** Returns the backend of the given correlator, or null if this resource has none. */
  public EvlaWidarConfiguration getBackend(CorrelatorName name)
    {
    // Any other name, including null, gives null.
    return name == CorrelatorName.WIDAR ? widar : null;
    }
  }
