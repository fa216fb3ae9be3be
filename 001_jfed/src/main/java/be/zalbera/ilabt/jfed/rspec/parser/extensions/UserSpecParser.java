/*
 * Parses an XML string whose root is the jFed SSH user-list element into a list of UserSpec, one
 * per user-ssh-keys child, each pairing the user attribute with its key texts. call() builds a
 * StAX event reader over the string and steps past the document start and the root element. It
 * then hands the reader to parseJfedSshUserList, which hands it to parseJfedSshUserSshKeys for
 * each child. All three share that reader's position, so each consumes events up to and including
 * its own end tag.
 */
package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call() builds a fresh reader over the stored string, so the same instance can be parsed
 * again.
 */
public class UserSpecParser implements Callable<List<UserSpec>>

{
    private static final Logger LOG = LoggerFactory.getLogger(UserSpecParser.class);

    private final String input;

    public UserSpecParser(String input) {
        this.input = input;
    }

    @Override
    public List<UserSpec> call() throws Exception {

        try {
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // do not resolve external entities from the input
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            StreamSource xml = new StreamSource(new StringReader(input));
            XMLEventReader eventReader = xif.createXMLEventReader(xml);

            XMLEvent e;
            e = eventReader.nextEvent();
            // These asserts run only with assertions enabled; otherwise a second event that is not
            // a start element makes asStartElement throw, and the Throwable branch wraps it.
            assert e.isStartDocument();

            assert eventReader.hasNext();
            e = eventReader.nextEvent();
            assert e.asStartElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_LIST);

            return parseJfedSshUserList(e.asStartElement(), eventReader);

        } catch (XMLStreamException e) {
            // Stream errors keep the reader's location; every other failure, including
            // RspecParseException from the helpers and AssertionError, is wrapped with no
            // location.
            throw new RspecParseException(e.getLocation(), "Problem parsing RSpec: "+e.getMessage(), e);
        } catch(Throwable e) {
            throw new RspecParseException(null, "Problem parsing RSpec", e);
        }

    }
    /**
     * Expects the reader to be just past the list start tag; skips any event other than
     * user-ssh-keys starts, so a list with two such children returns two entries and an empty list
     * returns an empty list.
     */
    public static List<UserSpec> parseJfedSshUserList(StartElement startElement, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        assert startElement.getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_LIST);

        List<UserSpec> userSpecs = new ArrayList<>();
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement() && e.asStartElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS)) {
                userSpecs.add(parseJfedSshUserSshKeys(e.asStartElement(), eventReader));
            }
            if (e.isEndElement()  && e.asEndElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_LIST)) {
                return userSpecs;
            }
        }
        // Reached only when events run out before the list's closing tag.
        throw new RspecParseException(null, "Did not encounter end element for "+RspecXmlConstants.Q_JFEDSSH_USER_LIST);
    }
    /**
     * Leaves the reader just after this element's end tag, so the caller's loop resumes at the
     * next sibling.
     */
    public static UserSpec parseJfedSshUserSshKeys(StartElement startElement, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        assert startElement.getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS);


        Attribute attUser = startElement.getAttributeByName(RspecXmlConstants.Q_JFEDSSH_USER);
        // A missing user is only logged, and the UserSpec gets a null user, matching the writer,
        // which leaves the attribute out for a null urn.
        if(attUser==null) LOG.warn("Expected attribute user in user-ssh-keys, but got null");

        String user = attUser!=null ? attUser.getValue() : null;

        List<String> keys = new ArrayList<>();
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement() && e.asStartElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_KEY)) {
                // The key is all text up to the end tag (a reader may split it, e.g. at "&amp;").
                // An empty key element throws.
                String key = eventReader.getElementText();
                // Only zero-length text fails; whitespace-only text is kept as it is.
                if(key.isEmpty())
                    throw new RspecParseException(e.getLocation(), "Expected characters in sshkey");
                keys.add(key);
            }
            // After a key, e holds its start element, so this end check never fires on it.
            if (e.isEndElement()  && e.asEndElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS)) {
                // Keys are in document order; an element with no key children yields an empty key
                // list.
                return new UserSpec(user, keys);
            }
        }
        throw new RspecParseException(null, "Did not encounter end element for "+RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS);

    }
}
