package edu.lorvero.sss.model.resource.evla;

/** The 64 baseline board pairs (BlBPs) of WIDAR, shared by the subbands of the basebands in use. */
public class BlbpPool
  {
  public static final int TOTAL = 64;

  private final EvlaWidarConfiguration widar;

  BlbpPool(EvlaWidarConfiguration widar)
    {
    this.widar = widar;
    }

  /** BlBPs held by the subbands of the basebands in use. */
  public int getBlbpsOwned()
    {
    int owned = 0;
    // Only basebands the antenna electronics are tuned for count here; subbands of other basebands
    // are ignored.
    for (WidarBaseband bb : widar.getBasebands())
      for (WidarSubband sb : bb.getWidarSubbands())
        owned += sb.getBlbpCount();
    return owned;
    }

  /** The free BlBPs plus those the group holds already in a baseband in use. */
  int getBlbpsAvailableTo(WidarCorrelationProductGroup group)
    {
    boolean inUse = widar.getBasebands().contains(group.getSubband().getBaseband());
    // The group's own BlBPs count as available so it can keep or grow them. With 60 owned, 10 of
    // them this group's, it may have up to 14.
    return TOTAL - getBlbpsOwned() + (inUse ? group.getBlbpCount() : 0);
    }
  }
