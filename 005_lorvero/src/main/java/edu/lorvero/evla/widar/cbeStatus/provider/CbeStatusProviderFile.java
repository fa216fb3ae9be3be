package edu.lorvero.evla.widar.cbeStatus.provider;

import edu.lorvero.evla.widar.cbeStatus.Cbe;
import edu.lorvero.evla.widar.cbeStatus.PackageProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * The CbeStatusProviderFile class fetches the file containing WIDAR CBE status
 * information as an object instance of Cbe object.
 */
public class CbeStatusProviderFile implements CbeStatusProvider {
    private static final Logger LOG = Logger.getLogger(CbeStatusProviderFile.class);

    private static JAXBContext jaxb;

    private final String fileName;
    private Cbe lastCbe;
    private FileTime lastModified;
    private String lastName;

    public CbeStatusProviderFile() {
        fileName = PackageProperties.getInstance().getCbeStatusFileName();
    }

    public CbeStatusProviderFile(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Falls back in order: primary file, backup file named in properties, then the report bundled
     * on the classpath.
     */
    @Override
    public Cbe fetch() {
        LOG.info("Reading from file: " + fileName);
        Cbe cbe = fetchFromFile(fileName);
        if( cbe == null ) {
            String backupFileName = PackageProperties.getInstance().getCbeStatusFileNameBackup();
            LOG.info("Using backup file: " + backupFileName );
            cbe = fetchFromFile( backupFileName );

            if( cbe == null ) {
                LOG.info("Using local file");
                // The bundled resource is the last resort.
                try( BufferedReader buff = new BufferedReader(
                        new InputStreamReader(
                              getClass().getClassLoader().getResourceAsStream(
                                     "edu/lorvero/evla/widar/cbeStatus/cbeStatusReport.xml"  ) ) ) ) {
                    cbe = fromXml(buff);
                }
                catch( IOException ex ) {
                    // do nothing, it's read already
                }
            }
        }
        return cbe;
    }

    /**
     * Returns null for a null, blank or missing path, or when parsing fails and nothing was
     * cached.
     */
    public Cbe fetchFromFile(final String name) {
        Cbe cbe = null;

        if( (name != null) && (!name.trim().isEmpty()) ) {
            Path path = Paths.get(name);

            if( Files.exists(path) ) {
                /**
                 * Performance optimization.  We will only convert the 
                 * xml to a Cbe object if the file has changed since last read
                 * or is not the file last read.
                 * 
                 * Otherwise the last Cbe object generated will be returned.
                 */
                try {
                    FileTime modified = Files.getLastModifiedTime(path);
                    // Another file or a strictly newer modification time forces a reparse; an
                    // equal time of the same file reuses the cached result.
                    if( (lastModified == null) || !name.equals(lastName) || (modified.compareTo(lastModified) > 0) ) {
                        try( FileReader reader = new FileReader(name)  ) {
                            cbe = fromXml(reader);
                            // The timestamp is recorded only after a successful parse, so a bad
                            // file is retried on the next fetch.
                            if(cbe != null ) {
                                lastModified = modified;
                                lastName = name;
                                lastCbe = cbe;
                            }
                        } 
                        catch( IOException ex ) {
                            LOG.warn( "Problem generating cbe from file: " + ex.getMessage() );
                            LOG.warn("File: " + path.getFileName());
                            LOG.warn("Name: " + name );
                        }
                    }
                    else {
                        // file has not changed
                        cbe = lastCbe;
                    }
                }
                catch(IOException ioe) {
                    LOG.warn( "Could not get last modified for file " + path.getFileName() );
                }
            }
            else {
                LOG.warn( "File did not exist: " + path.getFileName() );
            }
        }
        return cbe;
    }

    public void writeToFile(Cbe cbe) {
        writeToFile(cbe, fileName);
    }

    private void writeToFile(Cbe cbe, String fileName) {
        if(cbe != null) {
            if( (fileName != null) && (!fileName.trim().isEmpty()) ) {
                // toXML returns null on marshalling failure; the xml is made before the file is
                // opened, so the file is then left as it was.
                String xmlStr = cbe.toXML();
                if( xmlStr == null ) {
                    return;
                }
                try( FileWriter writer = new FileWriter(fileName)  )  {
                    writer.write(xmlStr);
                    writer.flush();
                    LOG.info("Successfully wrote file " + fileName);
                }
                catch( IOException ex ) {
                    LOG.warn("Problem updating cbe nodes in file " + fileName 
                             + " message: " + ex.getMessage() );
                }
            }
            else {
                LOG.warn( "Could not write to file: " + fileName );
            }
        }
        else {
            LOG.warn( "Could not write an empty CBE to file " + fileName );
        }
    }

    private Cbe fromXml(Reader reader) {
        Cbe cbe = null;
        XMLStreamReader xmlReader = null;
        try {
            // The JAXB context is static and built lazily once for all instances.
            if( jaxb == null ) {
                // Only create the object if it is null.
                jaxb = JAXBContext.newInstance(Cbe.class);
            }
            Unmarshaller xmlInterpreter = jaxb.createUnmarshaller();

            // Set the schema to protect against malformed xml
            xmlInterpreter.setSchema( PackageProperties.getInstance().getCbeStatusSchema() );

            // Unmarshal through a stream reader so the declared type can be given
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTDs and external entities are disabled so the input cannot pull in outside content.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlReader = factory.createXMLStreamReader(reader);
            cbe = xmlInterpreter.unmarshal(xmlReader,Cbe.class).getValue();
        }
        catch( JAXBException | XMLStreamException ex ) {
            // Parse or validation errors are logged and yield null, which the callers treat as try
            // the next source.
            LOG.info("Problem converting XML to Cbe Status object: " + ex);
        }
        finally {
            if( xmlReader != null ) {
                try {
                    xmlReader.close();
                }
                catch( XMLStreamException ex ) {
                    // do nothing, it's done anyway
                }
            }
        }

        return cbe;
    }
}
