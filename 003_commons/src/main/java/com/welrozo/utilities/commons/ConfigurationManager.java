package com.welrozo.utilities.commons;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Lazily created holder for system.properties and the Arabic and English template bundles, loaded
 * once on first use.
 */
public class ConfigurationManager
{
    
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
        // empty instead of aborting construction; lookups then return null.
        try
        {
            properties.load(new FileInputStream(Util
                    .geConfigAbsolutePath("system.properties")));
            // The Arabic template is decoded with the "UNICODE" charset, while the English one
            // uses the default Latin-1 decoding of Properties.load.
            templateAr.load(new InputStreamReader(new FileInputStream(Util
                    .geConfigCommonPath("template_ar.properties")),
                    "UNICODE"));
            templateEn.load(new FileInputStream(Util
                    .geConfigCommonPath("template_en.properties")));
            
        }
        catch (IOException e)
        {
            // unreadable files leave the remaining properties empty
        }
    }
    
    public String getValue(String key)
    {
        return properties.getProperty(key);
    }
    
    /**
     * Any language other than "ar" falls back to the English template; a null lang throws
     * NullPointerException.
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
