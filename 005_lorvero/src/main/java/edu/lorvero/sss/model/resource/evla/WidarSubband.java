package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;

import java.util.ArrayList;
import java.util.List;

/** A WIDAR subband: a slice of a baseband with its correlation product groups. */
public class WidarSubband implements Cloneable
  {
  private WidarBaseband baseband;
  /**
   * Defaults to 128 MHz, given in GHz.
   */
  private Frequency     bandwidth = new Frequency("0.128");
  private List<WidarCorrelationProductGroup> groups
    = new ArrayList<WidarCorrelationProductGroup>();

  /** A 128 MHz subband with one empty product group. */
  public WidarSubband()
    {
    groups.add(new WidarCorrelationProductGroup(this));
    }

  /** Baseline board pairs held by all product groups of this subband. */
  public int getBlbpCount()
    {
    // BlbpPool adds this sum across all subbands of the basebands in use.
    int count = 0;
    for (WidarCorrelationProductGroup g : groups)
      count += g.getBlbpCount();
    return count;
    }

  public WidarBaseband getBaseband()
    {
    return baseband;
    }

  void setBaseband(WidarBaseband bb)
    {
    baseband = bb;
    }

  public Frequency getBandwidth()
    {
    // Copied on the way in and out, because Measure arithmetic changes a value in place.
    return bandwidth.clone();
    }

  public void setBandwidth(Frequency bw)
    {
    bandwidth = bw.clone();
    }

  public List<WidarCorrelationProductGroup> getCorrelationProductGroups()
    {
    return groups;
    }

  /** A copy with copies of the product groups, in no baseband. */
  @Override
  public WidarSubband clone()
    {
    try
      {
      // super.clone shares the group list and the baseband; both are replaced below so the copy is
      // independent of the original.
      WidarSubband copy = (WidarSubband) super.clone();
      // The copy belongs to no baseband, so its groups face no pool limit until it is added to
      // one.
      copy.baseband = null;
      copy.groups   = new ArrayList<WidarCorrelationProductGroup>();
      for (WidarCorrelationProductGroup g : groups)
        copy.groups.add(g.copyFor(copy));
      return copy;
      }
    catch (CloneNotSupportedException ex)
      {
      throw new IllegalStateException(ex);
      }
    }
  }
