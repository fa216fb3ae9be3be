package edu.lorvero.sss.model.resource.evla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The WIDAR correlator: its six baseband pairs, fed by the antenna electronics, and its BlBP pool. */
public class EvlaWidarConfiguration
  {
  /**
   * The second character sets width and quantization in WidarBaseband: 0 means 8-bit, while 1 or 2
   * means 3-bit.
   */
  private static final String[] BASEBAND_NAMES
    = {"A0/C0", "A1/C1", "A2/C2", "B0/D0", "B1/D1", "B2/D2"};

  private final EvlaAntennaElectronics     signalSource;
  private final Map<String, WidarBaseband> basebands = new LinkedHashMap<String, WidarBaseband>();
  /**
   * Built with this before the constructor body runs; BlbpPool's constructor only stores the
   * reference.
   */
  private final BlbpPool                   pool      = new BlbpPool(this);

  public EvlaWidarConfiguration(EvlaAntennaElectronics signalSource)
    {
    this.signalSource = signalSource;
    for (String name : BASEBAND_NAMES)
      basebands.put(name, new WidarBaseband(name, this));
    }

  public EvlaAntennaElectronics getSignalSource()
    {
    return signalSource;
    }

  public WidarBaseband getWidarBaseband(String name)
    {
    // Null for a name not in BASEBAND_NAMES.
    return basebands.get(name);
    }

  /** The basebands in use: those the antenna electronics are tuned for. */
  public List<WidarBaseband> getBasebands()
    {
    // A new list on each call, in the order the basebands were requested.
    List<WidarBaseband> inUse = new ArrayList<WidarBaseband>();
    for (String name : signalSource.getTunedBasebands())
      inUse.add(basebands.get(name));
    return inUse;
    }

  public BlbpPool getBaselineBoardPool()
    {
    return pool;
    }
  }
