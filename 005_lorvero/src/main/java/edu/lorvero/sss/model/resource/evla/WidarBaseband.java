package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;

import java.util.ArrayList;
import java.util.List;

/**
 * A WIDAR baseband pair such as "A0/C0".  The 0 pairs come from the 8-bit
 * samplers and are 1 GHz wide; the 1 and 2 pairs come from the 3-bit samplers
 * and are 2 GHz wide.
 */
public class WidarBaseband implements CorrelatorBaseband
  {
  private final String                 name;
  private final EvlaWidarConfiguration widar;
  private final List<WidarSubband>     subbands = new ArrayList<WidarSubband>();

  WidarBaseband(String name, EvlaWidarConfiguration widar)
    {
    this.name  = name;
    this.widar = widar;
    }

  static Frequency widthOf(String basebandName)
    {
    // The width in GHz comes from the second character: "A0/C0" gives 1, "B2/D2" gives 2.
    return new Frequency(basebandName.charAt(1) == '0' ? "1" : "2");
    }

  @Override
  public String getName()
    {
    return name;
    }

  /** Bits per sample: 8 for A0/C0 and B0/D0, else 3. */
  public int getInitialQuantization()
    {
    return name.charAt(1) == '0' ? 8 : 3;
    }

  /** The tuned sky range; empty while the antenna electronics do not use this baseband. */
  @Override
  public FrequencyRange getProxiedRange()
    {
    // A null center means the last tuning did not name this baseband.
    Frequency center = widar.getSignalSource().getCenter(name);
    // The range is centered on the tuned center, so a 2 GHz baseband at 10 GHz covers 9 to 11 GHz.
    return center == null ? new FrequencyRange()
                          : new FrequencyRange().setCenterAndWidth(center, widthOf(name));
    }

  EvlaWidarConfiguration getWidar()
    {
    return widar;
    }

  public WidarSubband makeNewSubband()
    {
    // The new subband belongs to no baseband until addSubband is called.
    return new WidarSubband();
    }

  public void addSubband(WidarSubband sb)
    {
    // There is no check for an earlier baseband, so a subband moved here must first be removed
    // from its old one.
    sb.setBaseband(this);
    subbands.add(sb);
    }

  public void removeSubband(WidarSubband sb)
    {
    // The link is cleared only if the subband was in this list, so a subband held by another
    // baseband keeps its link.
    if (subbands.remove(sb))
      sb.setBaseband(null);
    }

  public WidarSubband[] getWidarSubbands()
    {
    // Returns a copy, so changing the array neither adds nor removes subbands.
    return subbands.toArray(new WidarSubband[subbands.size()]);
    }
  }
