package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.ReceiverBand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The EVLA antenna electronics: the receiver band in use and the tuning of the
 * basebands they feed to WIDAR.  A baseband can be tuned only where it still
 * overlaps the band's widest range; a request outside that is moved to the
 * nearest center that can be tuned.
 */
public class EvlaAntennaElectronics
  {
  /**
   * Starts on the X band.
   */
  private ReceiverBand band = ReceiverBand.EVLA_X;
  /**
   * Insertion order is kept so the tuned basebands come back in the order they were requested.
   */
  private final Map<String, Frequency> requests = new LinkedHashMap<String, Frequency>();
  private final Map<String, Frequency> centers  = new LinkedHashMap<String, Frequency>();

  public void configureFor(ReceiverBand band)
    {
    // Centers are not updated here; call retune() to apply the new band.
    this.band = band;
    }

  /** Tunes the two 8-bit basebands. */
  public void tuneTo(Frequency ac0, Frequency bd0)
    {
    request(new String[] {"A0/C0", "B0/D0"}, ac0, bd0);
    }

  /** Tunes the four 3-bit basebands. */
  public void tuneTo(Frequency ac1, Frequency ac2, Frequency bd1, Frequency bd2)
    {
    request(new String[] {"A1/C1", "A2/C2", "B1/D1", "B2/D2"}, ac1, ac2, bd1, bd2);
    }

  /**
   * Tunes the two 3-bit basebands of one side and the 8-bit baseband of the
   * other; acIs8Bit tells which side is 8-bit.
   */
  public void tuneTo(Frequency bb1, Frequency bb2, Frequency bb0, boolean acIs8Bit)
    {
    if (acIs8Bit)
      request(new String[] {"B1/D1", "B2/D2", "A0/C0"}, bb1, bb2, bb0);
    else
      request(new String[] {"A1/C1", "A2/C2", "B0/D0"}, bb1, bb2, bb0);
    }

  private void request(String[] names, Frequency... freqs)
    {
    // Each call replaces all earlier requests, so basebands not named here drop out of use.
    requests.clear();
    for (int i = 0; i < names.length; i++)
      requests.put(names[i], freqs[i].clone());
    retune();
    }

  /** Tunes the last requested centers again, for the band now configured. */
  public void retune()
    {
    centers.clear();
    FrequencyRange widest = band.getWidestRange();
    for (Map.Entry<String, Frequency> e : requests.entrySet())
      {
      // A center may sit up to half a baseband width outside the widest range, so the baseband
      // still overlaps it. For X (7.8–12.3 GHz) and a 2 GHz baseband, centers run from 6.8 to 13.3
      // GHz.
      Frequency half = WidarBaseband.widthOf(e.getKey()).divideBy("2");
      Frequency min  = widest.getLowFrequency().subtract(half);
      Frequency max  = widest.getHighFrequency().add(half);
      Frequency f    = e.getValue();
      // A request inside the limits is stored as a copy, so retuning never changes the request
      // itself.
      centers.put(e.getKey(), f.compareTo(min) < 0 ? min : f.compareTo(max) > 0 ? max : f.clone());
      }
    }

  /** The tuned center of the named baseband, or null if it is not in use. */
  Frequency getCenter(String basebandName)
    {
    // Null before any tuning, and for basebands the last request did not name.
    return centers.get(basebandName);
    }

  Set<String> getTunedBasebands()
    {
    // This is a live view that changes on the next request or retune.
    return centers.keySet();
    }
  }
