package edu.lorvero.evla.widar.blbpStatus;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Provider that loads the board status XML from a file path or, failing that, a URL, with defaults
 * taken from package properties.
 */
public class BlbpStatusFileBasedProvider extends BlbpStatusProviderAbs
{
	private static final Logger LOG = Logger.getLogger(
		BlbpStatusFileBasedProvider.class);

    private Exception fromUrlException;

    private Exception fromFileException;

    public BlbpStatusFileBasedProvider()
    {
        super(null);
        // A null name makes setDataSource fall back to the configured primary and then backup file
        // names.
        setDataSource(null);
    }

    /**
     * The file is tried first; only if it yields no Widar is the same string tried as a URL. On
     * failure the previous state is left unchanged.
     */
    public final boolean setDataSource(String dataSourceName)
    {
        if ( (dataSourceName == null)  ||  dataSourceName.isEmpty() )
            return useDefaultDataSource();

        // fetchFromFile returns null when the path does not exist, so a URL string normally falls
        // through to fetchFromUrl.
        Widar xml = fetchFromFile(dataSourceName);

        // If the above didn't read the file in properly, try reading in
        // from a URL.
        if (xml == null)
        {
            xml = fetchFromUrl(dataSourceName);
        }

        boolean success = (xml != null);

        // If either the file or URL was successfully read in, there is
        // new XML to expand.
        if (success)
        {
            update(dataSourceName, xml);
        }
        else
        {
            logExceptions(dataSourceName);
        }

        return success;
    }

    /**
     * The configured names are passed back into setDataSource; a missing or empty name is skipped,
     * as it would lead back here.
     */
    private boolean useDefaultDataSource()
    {
        // Try the primary file name first, then the backup.
        String primary = PROPS.getBlbpStatusFileName();
        String backup  = PROPS.getBlbpStatusBackupFileName();
        boolean success = (primary != null) && !primary.isEmpty() && setDataSource(primary);
        if (!success && (backup != null) && !backup.isEmpty())
            success = setDataSource(backup);
        return success;
    }

    /**
     * Reads the BlBP status from a given URL string and converts it to a Widar object.
     * @param name the URL string
     * @return The Widar object constructed from the configuration file or
     *   null if there was a problem.
     */
    private Widar fetchFromUrl(String name)
    {
        // Returns null on any connection or parse failure; exceptions are logged here rather than
        // rethrown.
        Widar wbq = null;

        HttpURLConnection connection = null;
        InputStream response = null;
        InputStreamReader reader = null;

        // Reset the exception from the last time this was run.
        fromUrlException = null;
		try
		{
            URL url = new URL(name);
            connection = (HttpURLConnection)url.openConnection();
            // Connecting and each read are bounded to one second.
            connection.setConnectTimeout(1000); // Milliseconds
            connection.setReadTimeout(1000); // Milliseconds
            response = connection.getInputStream();
            reader = new InputStreamReader(response);
            wbq = makeWidarFromXml(reader);
		}
        catch (MalformedURLException mue)
        {
            LOG.warn("Could not connect to database with name " + name);
        }
        catch (IOException ioe)
        {
            LOG.warn("Error using URL to connect with database.");
            fromUrlException = ioe;
        }
        finally
        {
            // Closed in reverse order of opening; close failures are ignored because the result is
            // already decided.
            if (reader != null)
            {
                try { reader.close(); } catch (IOException ioe) {  }
            }
            if (response != null)
            {
                try { response.close(); } catch (IOException ioe) {  }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return wbq;
    }

    /**
     * Reads the BlBP status from a given file and converts it to a Widar object.
     * @param name the file name
     * @return The Widar object constructed from the configuration file or
     *   null if there was a problem.
     */
    private Widar fetchFromFile(String name)
    {
        Widar wbq = null;
        Path path = Paths.get(name);

        // Reset the exception from the last time this was run.
        fromFileException = null;

        // A missing file is not an error here and leaves fromFileException null.
        if (Files.exists(path))
        {
            FileReader reader = null;
            try
            {
                reader = new FileReader(name);
                wbq = makeWidarFromXml(reader);
            }
            catch (IOException ioe)
            {
                fromFileException = ioe;
            }
            finally
            {
                if (reader != null)
                {
                    try { reader.close(); } catch (IOException ioe) {  }
                }
            }
        }

        return wbq;
    }

    /**
     * Log the previously encountered errors in retrieving the BlBP
     * Quality data.
     * @param name String, the name of the file or URL string used
     *   to attempt to retrieve the data
     */
    private void logExceptions(String name)
    {
        if (fromUrlException != null)
        {
            LOG.warn("Problem reading Widar BlBP Status file '" + name + "'.",
                     fromUrlException);
        }
        if (fromFileException != null)
        {
            LOG.warn("Could not find Widar BlBP Status file '" + name + "'.",
                     fromFileException);
        }
    }
}
