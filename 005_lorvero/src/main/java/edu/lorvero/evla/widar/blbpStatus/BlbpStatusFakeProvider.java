package edu.lorvero.evla.widar.blbpStatus;

import java.util.Properties;

/**
 * Test provider that keeps quality in an in-memory 4 by 16 grid instead of reading a data source;
 * every cell starts GOOD.
 */
public class BlbpStatusFakeProvider extends BlbpStatusProviderAbs
{
    /* Grid representation of baseline board pair status.  Each entry in
       this 2D array represents a particular quadrant + blbp number pair.
       The "true" status of a quadrant + blbp pair is indicated (i.e., it's
       stored) at the array coordinates specified by the quadrant number
       and blbp number.  The quadrant numbers are offset by 1 in the "true"
       interpretation of the grid because quadrant numbers range from 1 to
       4 instead of 0 to 3.
    */
    private BlbpQuality[][] grid;

    public BlbpStatusFakeProvider(Widar widar)
    {
        super(widar);
        // Row is the quadrant index (quadrant number minus 1), column is the BlBP number used
        // directly, 0 to 15.
        grid = new BlbpQuality[4][16]; 
        clear();
    }

    public void clear()
    {
        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[i].length; j++)
                grid[i][j] = BlbpQuality.GOOD;
        }
    }

    /**
     * No range check here: quadNumber outside 1-4 or blbpNumber outside 0-15 throws
     * ArrayIndexOutOfBoundsException. Each call prints the whole board to standard output.
     */
    public void setStatus(int quadNumber, int blbpNumber, BlbpQuality status)
    {
        // Quadrant 2, BlBP 5 is stored at grid[1][5].
        grid[quadNumber - 1][blbpNumber] = status;
        printBoard();
    }

    /**
     * Any name, including null, is accepted and ignored; the grid is never reloaded.
     */
    public final boolean setDataSource(String dataSourceName)
    {
        return true;
    }

    /* Return true because no file needs to be refreshed in the case of
       using a fake BlBP quality grid.
    */
    public boolean refresh()
    {
        return true;
    }

    /* Return the empty string because there is no data file or URL here.
    */
    public String getDataSource()
    {
        return "";
    }

    /**
     * Anything other than GOOD counts as not good, so isBad here is true for every non-GOOD
     * quality, not only BAD.
     */
    public boolean isGood(int quadNumber, int blbpNumber)
    {
        boolean goodCell = false;

        if (grid[quadNumber - 1][blbpNumber] == BlbpQuality.GOOD)
            goodCell = true;

        return goodCell;
    }

    public boolean isBad(int quadNumber, int blbpNumber)
    {
        return !(isGood(quadNumber, blbpNumber));
    }

    public int countBlbps(BlbpQuality quality)
    {
        int count = 0;
        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[i].length; j++)
            {
                if (grid[i][j] == quality)
                    count++;
            }
        }
        return count;
    }

    public int countBlbpsInQuad(BlbpQuality quality, int quadNumber)
    {
        int quadIndex = quadNumber - 1;
        int count = 0;
        for (int j = 0; j < grid[quadIndex].length; j++)
        {
            if (grid[quadIndex][j] == quality)
                count++;
        }
        return count;
    }

    public int countBlbpsAcrossQuads(BlbpQuality quality, int blbpNumber)
    {
        int count = 0;
        for (int i = 0; i < grid.length; i++)
        {
            if (grid[i][blbpNumber] == quality)
                count++;
        }
        return count;
    }

    public BlbpQuality getQuality(int quadNumber, int blbpNumber)
    {
        return grid[quadNumber - 1][blbpNumber];
    }

    /**
     * Every quadrant gets a key, "quad1" to "quad4", whose value is an empty string when it has no
     * bad boards, e.g. "3,7" when boards 3 and 7 are not GOOD.
     */
    public Properties getBadBlbps()
    {
        Properties badBlbps = new Properties();

        for (int i = 0; i < grid.length; i++)
        {
            StringBuilder value = new StringBuilder();
            for (int j = 0; j < grid[i].length; j++)
            {
                // isBad takes the 1-based quadrant number
                if (isBad(i + 1, j))
                {
                    if (value.length() > 0)
                        value.append(",");
                    value.append(j);
                }
            }
            String key = "quad" + (i+1);
            badBlbps.put(key, value.toString());
        }

        return badBlbps;
    }
}
