package com.welrozo.utilities.commons;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds the configuration files on the class path and gives their file system paths.
 */
public class Util
{
    
    /**
     * A file that is not on the class path is given by its bare name, which the caller then opens
     * relative to the working directory.
     */
    public static String geConfigAbsolutePath(String fileName)
    {
        // getResource gives null when the file is not on the class path, which selects the
        // bare-name fallback.
        URL url = Util.class.getClassLoader().getResource(fileName);
        try
        {
            // toURI undoes escapes such as %20, which URL.getPath would leave in the path.
            return url == null ? fileName : new File(url.toURI()).getPath();
        }
        catch (URISyntaxException e)
        {
            // A URL that is not a valid URI also falls back to the bare name.
            return fileName;
        }
    }
    
    /**
     * The shared templates sit beside system.properties.
     */
    public static String geConfigCommonPath(String fileName)
    {
        return geConfigAbsolutePath(fileName);
    }
}
