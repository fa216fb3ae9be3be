package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.StokesParameter;

import java.util.EnumSet;
import java.util.Set;

/**
 * The polarization products a subband correlates, the baseline board pairs
 * (BlBPs) they use and their integration time.
 */
public class WidarCorrelationProductGroup
  {
  private final WidarSubband         subband;
  /**
   * EnumSet keeps each product once, in StokesParameter order.
   */
  private final Set<StokesParameter> products = EnumSet.noneOf(StokesParameter.class);
  /**
   * Each group has its own IntegrationTime, starting at recirculation factor 1.
   */
  private final IntegrationTime      integrationTime = new IntegrationTime();
  private int                        blbpCount;

  public WidarCorrelationProductGroup(WidarSubband subband)
    {
    this.subband = subband;
    }

  /**
   * Copies products, recirculation factor and BlBP count for the new owner; the count is copied as
   * it is, without any check against a pool.
   */
  WidarCorrelationProductGroup copyFor(WidarSubband owner)
    {
    WidarCorrelationProductGroup copy = new WidarCorrelationProductGroup(owner);
    copy.products.addAll(products);
    copy.integrationTime.recirculationFactor = integrationTime.recirculationFactor;
    copy.blbpCount = blbpCount;
    return copy;
    }

  WidarSubband getSubband()
    {
    return subband;
    }

  public int getBlbpCount()
    {
    return blbpCount;
    }

  /**
   * Asks for the given number of BlBPs.  A subband in a WIDAR baseband gets
   * no more than its pool has free.
   * @return the number actually assigned
   */
  public int setBlbpCount(int request)
    {
    // A negative request becomes zero.
    int assigned = Math.max(request, 0);
    WidarBaseband bb = subband.getBaseband();
    // A subband in no baseband keeps the whole request, with no pool limit.
    if (bb != null)
      assigned = Math.min(assigned, bb.getWidar().getBaselineBoardPool().getBlbpsAvailableTo(this));
    blbpCount = assigned;
    return assigned;
    }

  public void addPolarizationProduct(StokesParameter product)
    {
    products.add(product);
    }

  /** The products correlated; the set may be changed. */
  public Set<StokesParameter> getPolarizationProducts()
    {
    return products;
    }

  public IntegrationTime getIntegrationTime()
    {
    return integrationTime;
    }

  /** How the group's integration is done: its recirculation factor. */
  public static class IntegrationTime
    {
    private int recirculationFactor = 1;

    public int getRecirculationFactor()
      {
      return recirculationFactor;
      }

    public void setRecirculationFactor(int factor)
      {
      recirculationFactor = factor;
      }
    }
  }
