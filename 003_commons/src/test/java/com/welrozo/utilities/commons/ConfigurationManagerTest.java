/*
 * Checks that the shared ConfigurationManager returns a plain setting, and that one key looked up
 * in the ar and en templates yields each template's own text.
 */
package com.welrozo.utilities.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationManagerTest
{
    
    @Test
    public void readsSettingsAndBothTemplates()
    {
        ConfigurationManager config = ConfigurationManager.getInstance();
        assertEquals("0", config.getValue("db.jndi"));
        assertEquals("\u0645\u0631\u062d\u0628\u0627", config.getValueFromTemplate("ar", "welcome"));
        assertEquals("Welcome", config.getValueFromTemplate("en", "welcome"));
    }
}
