package edu.lorvero.evla.widar.blbpStatus;

import java.util.Properties;

/**
 * Quadrants are numbered 1 to 4 and BlBP boards 0 to 15 throughout this interface.
 */
public interface BlbpStatusProvider
{
    /**
     * Updates the board with the values obtained from the previous call
     * to setDataSource().
     *
     * @return true if the data was successfully refreshed; false otherwise
     */
    public boolean refresh();

    public void clear();

    /**
     * Overrides the quality of one board; providers that load from a data source may ignore it.
     */
    public void setStatus(int quadNumber, int blbpNumber, BlbpQuality status);

    /**
     * @return String the name of the data file or URL string describing
     *   the BlBP board assembly
     */
    public String getDataSource();

    /**
     * Fetches BaselineBoardPair board status data from the filename or URL
     * string passed into dataSourceName.
     * @param dataSourceName the file name or URL string
     * @return true if the data was read successfully; false otherwise
     */
    public boolean setDataSource(String dataSourceName);

    /**
     * Indicates whether a BlBP board is known to be good or bad.
     *
     * @param hardwareQuadNumber the "hardware" number of the quadrant of the
     *   baseline board containing the selected BlBP board (1-4, inclusive)
     * @param blbpHardwareNumber the "hardware" number of the selected BlBP board
     *   in the given quadrant (0-15, inclusive)
     * @return true if the BlBP is believed to be good; false otherwise
     */
    public boolean isGood(int hardwareQuadNumber, int blbpHardwareNumber);

    /**
     * Indicates whether a BlBP board is known to be bad or good.
     *
     * @param quadNumber the "hardware" number of the quadrant of the
     *   baseline board containing the selected BlBP board
     * @param blbpNumber the "hardware" number of the selected BlBP board
     *   in the given quadrant
     * @return true if the BlBP is believed to be bad; false otherwise
     */
    public boolean isBad(int quadNumber, int blbpNumber);

    /**
     * Counts the number of BlBP boards with a given BlbpQuality value
     * across the full baseline board assembly.
     *
     * @param quality the BlbpQuality value to count
     * @return the number of boards with the given value
     */
    public int countBlbps(BlbpQuality quality);

    /**
     * Counts the number of BlBP boards with a given BlbpQuality value
     * in a given quadrant.
     *
     * @param quality the BlbpQuality value to count
     * @param quadNumber the number of the quadrant containing the BlBPs of
     *   interest
     * @return the number of boards with the given value
     */
    public int countBlbpsInQuad(BlbpQuality quality, int quadNumber);

    /**
     * Counts the number of BlBP boards with a given BlbpQuality value
     * across all quads at a given slot location.
     *
     * @param quality the BlbpQuality value to count
     * @param blbpNumber the number of the BlBP slot in across all of the
     *   quadrants.
     * @return the number of boards with the given value
     */
    public int countBlbpsAcrossQuads(BlbpQuality quality, int blbpNumber);

    /**
     * Gets the quality status of a BlBP board.
     *
     * @param quadNumber the number of the quadrant
     * @param blbpNumber the number of the BlBP board in the quadrant
     * @return BlbpQuality of the quadrant position
     */
    public BlbpQuality getQuality(int quadNumber, int blbpNumber);

    /**
     * Gets the BlBP numbers of all known or believed bad BlBP boards
     * in a Properties object keyed by quadrant ("quad1" and so on).
     *
     * @return Properties
     */
    public Properties getBadBlbps();
}
