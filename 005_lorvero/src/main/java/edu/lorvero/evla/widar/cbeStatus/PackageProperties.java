/*
 * Lazily loads a single shared set of package properties from a classpath resource and hands out
 * the CBE status file names and the schema location. The file name getters load the properties the
 * first time they find the set empty. The schema getter reads its URL through one of those
 * getters, then fetches and compiles the schema once and caches it. Every failure is logged as a
 * warning, and null is returned instead of an exception being thrown.
 */
package edu.lorvero.evla.widar.cbeStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class PackageProperties {
    private static final Logger LOG = Logger.getLogger(PackageProperties.class);
    private static final String PROP_FILE_NAME = "cbeStatus.properties";
    
    private static final PackageProperties INSTANCE = new PackageProperties();
    /**
     * Emptiness stands for "not loaded yet". If the resource is missing or holds no keys, every
     * getter call tries to load it again and warns again.
     */
    private final Properties properties = new Properties();
    /**
     * Stays null until a compile succeeds, so a failed attempt is retried on the next call.
     */
    private Schema schema;

    private PackageProperties() {
        // Enforce singleton
    }

    public static PackageProperties getInstance() {
        return INSTANCE;
    }

    private void loadProperties() {
        // The name has no leading slash, so it is resolved relative to this class's package.
        InputStream file = PackageProperties.class.getResourceAsStream (PROP_FILE_NAME);
        try (file) {
            // An absent resource is reported like any other failure to load it.
            if (file == null)
                throw new FileNotFoundException(PROP_FILE_NAME);
            properties.load(file);
        } 
        catch (IOException ex) {
            LOG.warn("Unable to find " + PROP_FILE_NAME + " via class.getResourceAsStream.  This may"
                    + " have a negative impact on determining the quality status of baseline board"
                    + " pairs", ex);
        }
    }

    public String getCbeStatusFileName() {
        if( properties.isEmpty() ) {
            loadProperties();
        }
        // Returns null, with a warning, when the key is absent. Callers must handle a null name.
        String name = properties.getProperty("cbeStatusFile");
        if(name == null) {
            LOG.warn("Could not find key 'cbeStatusFile' in file " + PROP_FILE_NAME + ".");
        }
        return name;
    }

    public String getCbeStatusFileNameBackup() {
        if( properties.isEmpty() ) {
            loadProperties();
        }
        String name = properties.getProperty("cbeStatusFile.backup");
        if(name == null) {
            LOG.warn("Could not find key 'cbeStatusFile.backup' in file " + PROP_FILE_NAME + ".");
        }
        return name;
    }

    public String getCbeStatusSchemaFileName() {
        if( properties.isEmpty() ) {
            loadProperties();
        }
        String name = properties.getProperty("cbeStatusSchemaUrl");
        if(name == null) {
            LOG.warn("Could not find key 'cbeStatusSchemaUrl' in file " + PROP_FILE_NAME + ".");
        }
        return name;
    }

    public Schema getCbeStatusSchema() {
        if( schema == null ) {
            // If the key is absent this is null, and new URL(null) then throws
            // MalformedURLException, which the first catch logs.
            String schemaFileName = getCbeStatusSchemaFileName();

            try {
                URL schemaUrl = new URL(schemaFileName);
                // Fetching the content once makes an unreachable URL fail here as an IOException,
                // logged as an opening problem. The stream is closed right away because only the
                // check is needed.
                URLConnection tmpCon = schemaUrl.openConnection();
                Object tmpObj = tmpCon.getContent();
                if (tmpObj instanceof InputStream)
                    ((InputStream) tmpObj).close();
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // A failure anywhere leaves schema null, and the method returns null.
                schema = factory.newSchema(schemaUrl);
            } 
            catch (MalformedURLException ex1) {
                LOG.warn("Problem making Cbe Status Schema URL for " + schemaFileName, ex1 );
            }
            catch( IOException ex2 ) {
                LOG.warn("Problem opening Cbe Status Schema " + schemaFileName, ex2);
            }
            catch(SAXException ex3) {
                LOG.warn("Problem parsing Cbe Status Schema " + schemaFileName, ex3);
            }
        }
        return schema;
    }
}
