/*
 * Turns a list of UserSpec into the XML that UserSpecParser reads: a user-list root holding one
 * user-ssh-keys element per spec, each with an optional user attribute and one key element per SSH
 * key. call() writes the root through an indenting event writer over a StringWriter. It hands each
 * spec to writeUserSpec, then closes the writer and returns the text.
 */
package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;

import javanet.staxutils.IndentingXMLEventWriter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * The list is kept by reference, so call() writes whatever it holds at call time.
 */
public class UserSpecWriter implements Callable<String> {
    private final List<UserSpec> userSpecs;

    public UserSpecWriter(List<UserSpec> userSpecs) {
        this.userSpecs = userSpecs;
    }


    @Override
    public String call() throws Exception {
        try {

            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

            // we want to use the actual namespace prefixes, instead of ns1, ns2, ...
            outputFactory.setProperty(
                    XMLOutputFactory.IS_REPAIRING_NAMESPACES,
                    true);

            StringWriter sw = new StringWriter();
            XMLEventWriter innerEventWriter = outputFactory.createXMLEventWriter(sw);
            XMLEventWriter eventWriter = new IndentingXMLEventWriter(innerEventWriter);
            XMLEventFactory eventFactory = XMLEventFactory.newInstance();

            // Set before the root start element so the binding covers the root and all children.
            eventWriter.setDefaultNamespace(RspecXmlConstants.NS_JFEDSSH);

            eventWriter.add(eventFactory.createStartElement(RspecXmlConstants.Q_JFEDSSH_USER_LIST, null, null));
            for(UserSpec userSpec: userSpecs) {
                writeUserSpec(eventFactory, eventWriter, userSpec);
            }
            eventWriter.add(eventFactory.createEndElement(RspecXmlConstants.Q_JFEDSSH_USER_LIST, null));
            // Only the end document is added; no StartDocument event is written.
            eventWriter.add(eventFactory.createEndDocument());

            // Closing flushes pending events into sw; reading the buffer before this could return
            // incomplete text.
            eventWriter.close();
            return sw.getBuffer().toString();
        } catch (XMLStreamException e) {
            // Write errors surface as unchecked exceptions, unlike the parser's
            // RspecParseException.
            throw new RuntimeException("Problem writing RSpec", e);
        }
    }
    public static void writeUserSpec(XMLEventFactory eventFactory, XMLEventWriter eventWriter, UserSpec userSpec) throws XMLStreamException {
        eventWriter.add(eventFactory.createStartElement(RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS, null, null));

        // The attribute must follow its start element before any child is added.
        if(userSpec.getUrn()!=null) {
            eventWriter.add(eventFactory.createAttribute(RspecXmlConstants.Q_JFEDSSH_USER, userSpec.getUrn()));
        }
        for(String userKey: userSpec.getSshKey()) {
            eventWriter.add(eventFactory.createStartElement(RspecXmlConstants.Q_JFEDSSH_KEY, null, null));
            eventWriter.add(eventFactory.createCharacters(trimSshKey(userKey)));
            eventWriter.add(eventFactory.createEndElement(RspecXmlConstants.Q_JFEDSSH_KEY, null));
        }
        eventWriter.add(eventFactory.createEndElement(RspecXmlConstants.Q_JFEDSSH_USER_SSH_KEYS, null));
    }
    /**
     * Removes every LF and CR anywhere in the key, then trims outer whitespace: "ssh-rsa
     * AAA\r\nBBB \n" becomes "ssh-rsa AAABBB".
     */
    public static String trimSshKey(String input) {
        return input.replace("\n", "").replace("\r", "").trim();
    }
}
