/*
 * Loads one set of system settings and two sets of template texts, one Arabic and one English, and
 * answers lookups by key from them. The single instance is built on the first getInstance call,
 * and its constructor reads all three files at that point. Every later lookup therefore sees only
 * what was loaded then. Template lookups use the Arabic set for "ar" in any letter case and the
 * English set for any other language.
 */
package com.welrozo.utilities.commons;

import com.welrozo.utilities.commons.logger.MyLoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class ConfigurationManager
{
    
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static ConfigurationManager instance         = null;
    
    private Properties                  properties       = null;
    
    private Properties                  templateAr       = null;
    
    private Properties                  templateEn       = null;
    
    public static ConfigurationManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigurationManager();
        }
        return instance;
    }
    
    private ConfigurationManager()
    {
        
        properties = new Properties();
        templateAr = new Properties();
        templateEn = new Properties();
        
        // All three loads share one try, so a failure on an earlier file leaves the later bundles
        // empty instead of aborting construction; the failure is logged and lookups then return
        // null. Each file is closed once it is loaded.
        try
        {
            try (FileInputStream in = new FileInputStream(Util
                    .geConfigAbsolutePath("system.properties")))
            {
                properties.load(in);
            }
            // The Arabic template is decoded through a Reader with the "UNICODE" charset. The
            // other two files go through Properties.load on a byte stream, which reads ISO 8859-1
            // and relies on escapes for other characters.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(Util
                    .geConfigCommonPath("template_ar.properties")),
                    "UNICODE"))
            {
                templateAr.load(in);
            }
            try (FileInputStream in = new FileInputStream(Util
                    .geConfigCommonPath("template_en.properties")))
            {
                templateEn.load(in);
            }
            
        }
        catch (IOException e)
        {
            // unreadable files leave the remaining properties empty
            MyLoggerFactory.getDefaultLogger().error("Loading configuration failed", e);
        }
    }
    
    /**
     * Returns null for a key absent from system.properties, and for every key when that file could
     * not be read.
     */
    public String getValue(String key)
    {
        return properties.getProperty(key);
    }
    
    /**
     * lang must not be null, since equalsIgnoreCase is called on it. A value such as "fr" takes
     * the same English branch as "en".
     */
    public String getValueFromTemplate(String lang, String key)
    {
        if (lang.equalsIgnoreCase("ar"))
        {
            return templateAr.getProperty(key);
        }
        else if (lang.equalsIgnoreCase("en"))
        {
            return templateEn.getProperty(key);
        }
        else
        {
            return templateEn.getProperty(key);
        }
        
    }
    
}
