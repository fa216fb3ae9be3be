package edu.lorvero.evla.widar.blbpStatus;

import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * This class contains common methods for providers of Widar
 * baseline board information, kept in a Widar object.
 */
abstract class BlbpStatusProviderAbs implements BlbpStatusProvider
{
    /**
     * Common logic over a Widar tree in which each quadrant holds all 16 boards sorted by number,
     * so list positions equal hardware numbers.
     */
    private static final Logger LOG = Logger.getLogger(
        BlbpStatusProviderAbs.class);

    static final PackageProperties PROPS = PackageProperties.INSTANCE;

    /* Number of unique baseline boards in the full WIDAR correlator */
    private static final int TOTAL_BLBP_COUNT = 64;

    private static final int QUAD_NUM_LOW = 1;

    static final int QUAD_NUM_HIGH = 4;

    private static final int BLBP_NUM_LOW = 0;

    static final int BLBP_NUM_HIGH = 15;

    private Widar xml;

    private String dataSourceName;

    /* JAXBContext is thread-safe. */
    private JAXBContext jaxb;

    BlbpStatusProviderAbs(Widar newConfig)
    {
        // A null configuration is allowed and makes every query report all boards GOOD.
        update("unspecified", newConfig);
    }

    BlbpStatusProviderAbs(String sourceName, Widar newConfig)
    {
        update(sourceName, newConfig);
    }

    /**
     * Updates this object with a new Widar device configuration.
     */
    final void update(String srcName, Widar newConfig)
    {
        dataSourceName = srcName;
        xml = newConfig;
        if (xml != null)
            expand(xml);
    }

    /**
     * Changing the XML to reflect a "root" BLBP quality tree.  The status of
     * every missing BlBP is set to GOOD.
     *
     * @param wbq a Widar object containing the board configuration state.
     */
    private void expand(Widar wbq)
    {
        // Full set of board numbers 0 to 15, copied per quadrant so each quadrant starts with all
        // of them.
        HashSet<Integer> ID_SET = new HashSet<>();
        for (int i = BLBP_NUM_LOW; i <= BLBP_NUM_HIGH; i++)
            ID_SET.add(i);

        for (Quadrant quad : wbq.getQuadrant())
        {
            HashSet<Integer> idSet = new HashSet<>(ID_SET);
            List<BaselineBoardPair> blbpList = quad.getBlbp();
            for (BaselineBoardPair blbp: blbpList)
                idSet.remove(blbp.getNumber());
            // Boards absent from the XML are added as GOOD, so each quadrant has 16 entries after
            // this.
            for (Integer i: idSet)
                blbpList.add(makeNewGoodBlbp(i));
        }

        // Must run after filling in missing boards, or index lookups by board number would land on
        // the wrong entry.
        sortInternals(wbq);
    }

    /**
     * Creates a new GOOD baseline board pair given its number.
     *
     * @param number the number of the baseline board pair, which should vary
     *   from BLBP_NUM_LOW to BLBP_NUM_HIGH, inclusive
     * @return the new GOOD baseline board pair
     */
    private BaselineBoardPair makeNewGoodBlbp(int number)
    {
        BaselineBoardPair newBlbp = new BaselineBoardPair();
        newBlbp.setNumber(number);
        newBlbp.setQuality(BlbpQuality.GOOD);
        return newBlbp;
    }

    /**
     * Sort the XML elements that will be searched through when
     * evaluating the state of the WIDAR baseline board assembly in
     * ascending order.  Specifically, this method sorts the quadrants
     * with a QuadrantComparator, then all the BaselineBoardPairs within
     * each of those quadrants with a BaselineBoardPairComparator.
     * This sorting process ensures that isX, countX, etc. methods will
     * always correctly index into the appropriate XML arrays when
     * searching for BaselineBoardPair attributes.
     *
     * @param wbq the Widar object containing the configuration state
     */
    private void sortInternals(Widar wbq)
    {
        // Quadrants are looked up as list position quadNumber - 1, which relies on the XML listing
        // exactly four quadrants.
        Collections.sort(wbq.getQuadrant(), new QuadrantComparator());

        BaselineBoardPairComparator blbpComp = new BaselineBoardPairComparator();
        for (Quadrant quad : wbq.getQuadrant())
            Collections.sort(quad.getBlbp(), blbpComp);
    }

    /**
     * Gets the quality status of a BlBP board.
     *
     * @param quadNumber ("hardware number") of the quadrant of the baseline board
     * @param blbpNumber ("hardware number") of the BlBP board
     */
    @Override
    public BlbpQuality getQuality(int quadNumber, int blbpNumber)
    {
        if ( (QUAD_NUM_LOW > quadNumber) || (QUAD_NUM_HIGH < quadNumber) )
            throw new IllegalArgumentException("quadNumber of '" +
                quadNumber + "' is illegal.  It must be a value from " +
                QUAD_NUM_LOW + " through " + QUAD_NUM_HIGH + ".");

        if ( (BLBP_NUM_LOW > blbpNumber) || (BLBP_NUM_HIGH < blbpNumber) )
            throw new IllegalArgumentException("blbpNumber of '" +
                blbpNumber + "' is illegal.  It must be a value from " +
                BLBP_NUM_LOW + " through " + BLBP_NUM_HIGH + ".");

        // Quad 3, BlBP 10 reads quadrant list index 2, board list index 10.
        return (xml == null) ?
            BlbpQuality.GOOD :
            xml.getQuadrant().get(quadNumber - 1).getBlbp().get(blbpNumber).getQuality();
    }

    @Override
    public boolean refresh()
    {
        // Re-reads the last name given; for a null or empty name the defaults are read again.
        return setDataSource(getDataSource());
    }

    @Override
    public String getDataSource()
    {
        return dataSourceName;
    }

    @Override
    public boolean isGood(int quadNumber, int blbpNumber)
    {
        // Unlike the fake provider, isGood and isBad compare against one value each, so a third
        // quality would make both false.
        return getQuality(quadNumber, blbpNumber).equals(BlbpQuality.GOOD);
    }

    @Override
    public boolean isBad(int quadNumber, int blbpNumber)
    {
        return getQuality(quadNumber, blbpNumber).equals(BlbpQuality.BAD);
    }

    @Override
    public int countBlbps(BlbpQuality quality)
    {
        int count;

        if (xml == null)
            count = quality.equals(BlbpQuality.GOOD) ? TOTAL_BLBP_COUNT : 0;
        else
        {
            count = 0;
            for (int q = QUAD_NUM_LOW; q <= QUAD_NUM_HIGH; q++)
                count += countBlbpsInQuad(quality, q);
        }

        return count;
    }

    @Override
    public int countBlbpsInQuad(BlbpQuality quality, int quadNumber)
    {
        int count = 0;

        if (xml != null)
        {
            List<Quadrant> quadList = xml.getQuadrant();
            // No range check on quadNumber; an invalid value throws IndexOutOfBoundsException.
            for (BaselineBoardPair blbp : quadList.get(quadNumber - 1).getBlbp())
            {
                if (blbp.getQuality().equals(quality))
                    count++;
            }
        }
        else
        {
            if (quality.equals(BlbpQuality.GOOD))
                count = BLBP_NUM_HIGH - BLBP_NUM_LOW + 1;
        }

        return count;
    }

    @Override
    public int countBlbpsAcrossQuads(BlbpQuality quality, int blbpNumber)
    {
        // This counter will keep track of the number of times that quality
        // appears at blbpNumber
        int count = 0;

        if (xml != null)
        {
            for (Quadrant quad : xml.getQuadrant())
            {
                // Relies on the sorted, filled-in lists, so index blbpNumber is board number
                // blbpNumber.
                if (quad.getBlbp().get(blbpNumber).getQuality().equals(quality))
                    count++;
            }
        }
        else
        {
            if (quality.equals(BlbpQuality.GOOD))
                count = QUAD_NUM_HIGH - QUAD_NUM_LOW + 1;
        }

        return count;
    }

    @Override
    public Properties getBadBlbps()
    {
        Properties badBlbps = new Properties();

        for (int q = QUAD_NUM_LOW; q <= QUAD_NUM_HIGH; q++)
        {
            StringBuilder value = new StringBuilder();
            for (int b = BLBP_NUM_LOW; b <= BLBP_NUM_HIGH; b++)
            {
                if (isBad(q, b))
                    value.append(b).append(",");
            }
            // Drops the trailing comma: "3,7," becomes "3,7"; a quadrant with no bad boards keeps
            // an empty value.
            int len = value.length();
            if (value.length() > 0)
                value.delete(len - 1, len);
            String key = "quad" + q;
            badBlbps.put(key, value.toString());
        }
        return badBlbps;
    }

    public void printBoard()
    {
        System.out.println("Board is: ");
        for (int q = QUAD_NUM_LOW; q <= QUAD_NUM_HIGH; q++)
        {
            for (int b = BLBP_NUM_LOW; b <= BLBP_NUM_HIGH; b++)
            {
                System.out.print(getQuality(q,b));
                System.out.print("  ");
            }
            System.out.println();
        }
    }

    // Take a reader object for an XML file, and convert the contents to a
    // Widar object.
    Widar makeWidarFromXml(Reader reader)
    {
        Widar widar = null;
        XMLStreamReader xmlReader = null;

        try
        {
            // The context is created lazily once and reused for later parses.
            if (jaxb == null)
            {
                jaxb = JAXBContext.newInstance(Widar.class);
            }

            Unmarshaller xmlInterpreter = jaxb.createUnmarshaller();
            // Validating against the schema makes malformed input fail here and return null.
            xmlInterpreter.setSchema(PROPS.getBlbpSchema());

            XMLInputFactory xmlInput = XMLInputFactory.newInstance();
            // External entities are turned off so the XML cannot pull in other files or URLs.
            xmlInput.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlReader = xmlInput.createXMLStreamReader(reader);

            // Any failure is logged and yields null, which callers treat as a failed read.
            widar = xmlInterpreter.unmarshal(xmlReader, Widar.class).getValue();
        }
        catch (Exception ex)
        {
            LOG.warn("Problem converting XML to Widar BlBP Status object.", ex);
        }
        finally
        {
            if (xmlReader != null)
            {
                try
                {
                    xmlReader.close();
                }
                catch (XMLStreamException se)
                {
                    // Empty on purpose
                }
            }
        }

        return widar;
    }

    /* No-op defaults; providers with their own state override these.
    */
    @Override
    public void clear(){};

    @Override
    public void setStatus(int quadNumber, int blbpIndex, BlbpQuality status){};
}
