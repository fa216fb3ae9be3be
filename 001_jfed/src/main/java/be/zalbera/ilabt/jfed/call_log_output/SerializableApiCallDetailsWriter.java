/*
 * Writes one API call record as a single call element into a StAX event stream, with children for
 * the authority, server, optional proxy, connection, HTTP exchange, API and method names, XML-RPC
 * and GENI results, times, log URL and optional exception. The caller supplies the event writer
 * and factory and owns the enclosing document. The method only adds events: it does not flush or
 * close the writer. Element names come from the statically imported constants, and the children
 * are always written in the fixed order shown here.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import static be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsConstants.*;

/**
 * Holds only a static method and keeps no fields, so separate calls share no state beyond the
 * writer each one is handed.
 */
public class SerializableApiCallDetailsWriter {

    /**
     * Needs a non-null details object, because its id is read first. Most children are always
     * emitted, so the shape stays the same from record to record. The proxy and exception elements
     * are dropped entirely when their value is null. The response code, success flag and both
     * times still write an empty element when they are null. If the writer throws
     * XMLStreamException partway through, the exception propagates and leaves an unclosed call
     * element in the stream.
     */
    public static void writeApiCallDetails(SerializableApiCallDetails apiCallDetails, XMLEventWriter xtw, XMLEventFactory eventFactory) throws XMLStreamException {
        // The null attribute and namespace iterators open the element bare. The id attribute is
        // added next, because StAX only accepts attributes directly after a start element, before
        // any character data or child elements.
        xtw.add(eventFactory.createStartElement(Q_CALL, null, null));
        // The numeric id becomes decimal text; for example, 42 is written as id="42".
        xtw.add(eventFactory.createAttribute(Q_CALL_ID, Integer.toString(apiCallDetails.getId())));

        xtw.add(eventFactory.createStartElement(Q_AUTHORITY_NAME, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getAuthorityName()));
        xtw.add(eventFactory.createEndElement(Q_AUTHORITY_NAME, null));

        xtw.add(eventFactory.createStartElement(Q_AUTHORITY_URN, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getAuthorityUrn()));
        xtw.add(eventFactory.createEndElement(Q_AUTHORITY_URN, null));

        xtw.add(eventFactory.createStartElement(Q_SERVER_URL, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getServerUrl()));
        xtw.add(eventFactory.createEndElement(Q_SERVER_URL, null));

        // Unlike most fields, the whole proxy element is left out when no proxy was used, so a
        // reader must treat its absence as "no proxy".
        if (apiCallDetails.getProxyInfo() != null) {
            final JFedConnection.ProxyInfo proxyInfo = apiCallDetails.getProxyInfo();
            xtw.add(eventFactory.createStartElement(Q_PROXY_INFO, null, null));
            xtw.add(eventFactory.createStartElement(Q_HOSTNAME, null, null));
            xtw.add(eventFactory.createCharacters(proxyInfo.getHostname()));
            xtw.add(eventFactory.createEndElement(Q_HOSTNAME, null));
            xtw.add(eventFactory.createStartElement(Q_PORT, null, null));
            // The port is written as decimal text; for example, 8080 becomes "8080".
            xtw.add(eventFactory.createCharacters(Integer.toString(proxyInfo.getPort())));
            xtw.add(eventFactory.createEndElement(Q_PORT, null));
            // Only the SSH proxy subtype adds username and host key children. Any other proxy type
            // writes just hostname and port inside the proxy element.
            if (proxyInfo instanceof JFedConnection.SshProxyInfo) {
                final JFedConnection.SshProxyInfo sshProxyInfo = (JFedConnection.SshProxyInfo)proxyInfo;
                xtw.add(eventFactory.createStartElement(Q_USERNAME, null, null));
                xtw.add(eventFactory.createCharacters(sshProxyInfo.getUsername()));
                xtw.add(eventFactory.createEndElement(Q_USERNAME, null));
                xtw.add(eventFactory.createStartElement(Q_HOST_KEY, null, null));
                xtw.add(eventFactory.createCharacters(sshProxyInfo.getHostKey()));
                xtw.add(eventFactory.createEndElement(Q_HOST_KEY, null));
            }
            xtw.add(eventFactory.createEndElement(Q_PROXY_INFO, null));
        }

        xtw.add(eventFactory.createStartElement(Q_CONNECTION_USER_URN, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionUserUrn()));
        xtw.add(eventFactory.createEndElement(Q_CONNECTION_USER_URN, null));

        xtw.add(eventFactory.createStartElement(Q_CONNECTION_ID, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionId()));
        xtw.add(eventFactory.createEndElement(Q_CONNECTION_ID, null));

        xtw.add(eventFactory.createStartElement(Q_CONNECTION_USER_CERTS, null, null));
        // All user certificates go into one text node exactly as the details object holds them,
        // with no splitting into separate elements.
        xtw.add(eventFactory.createCharacters(apiCallDetails.getConnectionUserCertificates()));
        xtw.add(eventFactory.createEndElement(Q_CONNECTION_USER_CERTS, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST_LINE, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequestStatusLine()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST_LINE, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST_HEADERS, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequestHeaders()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST_HEADERS, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_REQUEST, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpRequest()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_REQUEST, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_STATUS_LINE, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponseStatusLine()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_STATUS_LINE, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_RESPONSE_HEADERS, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponseHeaders()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_RESPONSE_HEADERS, null));

        xtw.add(eventFactory.createStartElement(Q_HTTP_REPLY, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getHttpResponse()));
        xtw.add(eventFactory.createEndElement(Q_HTTP_REPLY, null));

        xtw.add(eventFactory.createStartElement(Q_API_NAME, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getApiName()));
        xtw.add(eventFactory.createEndElement(Q_API_NAME, null));

        xtw.add(eventFactory.createStartElement(Q_JAVA_METHOD_NAME, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getJavaMethodName()));
        xtw.add(eventFactory.createEndElement(Q_JAVA_METHOD_NAME, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_METHOD_NAME, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniMethodName()));
        xtw.add(eventFactory.createEndElement(Q_GENI_METHOD_NAME, null));

        xtw.add(eventFactory.createStartElement(Q_METHOD_PARAMETERS, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getMethodParameters()));
        xtw.add(eventFactory.createEndElement(Q_METHOD_PARAMETERS, null));

        xtw.add(eventFactory.createStartElement(Q_XMLRPC_REQUEST, null, null));
        // The request and reply are stored as JSON strings and written as character data. The
        // event writer therefore escapes any markup characters in them rather than nesting them as
        // XML.
        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcRequestJsonString()));
        xtw.add(eventFactory.createEndElement(Q_XMLRPC_REQUEST, null));

        xtw.add(eventFactory.createStartElement(Q_XMLRPC_REPLY, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcResponseJsonString()));
        xtw.add(eventFactory.createEndElement(Q_XMLRPC_REPLY, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_VALUE, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseValue()));
        xtw.add(eventFactory.createEndElement(Q_GENI_VALUE, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_OUTPUT, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseOutput()));
        xtw.add(eventFactory.createEndElement(Q_GENI_OUTPUT, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_CODE, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getXmlRpcGeniResponseCode()));
        xtw.add(eventFactory.createEndElement(Q_GENI_CODE, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_CODE, null, null));
        // The response code is a boxed value. The null check prevents an unboxing
        // NullPointerException, and the element is still closed empty so a missing code shows up
        // as an empty element rather than a missing one.
        if (apiCallDetails.getGeniResponseCode() != null)
            xtw.add(eventFactory.createCharacters(Integer.toString(apiCallDetails.getGeniResponseCode())));
        xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_CODE, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_CODE_DESCRIPTION, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniResponseCodeDescription()));
        xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_CODE_DESCRIPTION, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_CODE_IS_SUCCESS, null, null));
        // Works the same way as the response code, but for a boxed Boolean. A present flag becomes
        // the text "true" or "false", and a missing flag leaves the element empty.
        if (apiCallDetails.getGeniResponseCodeIsSuccess() != null)
            xtw.add(eventFactory.createCharacters(Boolean.toString(apiCallDetails.getGeniResponseCodeIsSuccess())));
        xtw.add(eventFactory.createEndElement(Q_GENI_CODE_IS_SUCCESS, null));

        xtw.add(eventFactory.createStartElement(Q_GENI_RESPONSE_OUTPUT, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getGeniResponseOutput()));
        xtw.add(eventFactory.createEndElement(Q_GENI_RESPONSE_OUTPUT, null));

        xtw.add(eventFactory.createStartElement(Q_RAW_RESPONSE, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getRawValue()));
        xtw.add(eventFactory.createEndElement(Q_RAW_RESPONSE, null));

        xtw.add(eventFactory.createStartElement(Q_START_TIME, null, null));
        // The start time is converted through its Instant into the JVM's default time zone and
        // printed in ISO offset form. The same moment therefore reads differently on hosts in
        // different zones, for example ending in +01:00 on one host and Z on another, while still
        // denoting one instant.
        if (apiCallDetails.getStartTime() != null)
            xtw.add(eventFactory.createCharacters(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(
                    apiCallDetails.getStartTime().toInstant(), ZoneId.systemDefault()))));
        xtw.add(eventFactory.createEndElement(Q_START_TIME, null));

        xtw.add(eventFactory.createStartElement(Q_END_TIME, null, null));
        // The stop time is written under the end-time element name, using the same default-zone
        // ISO formatting and the same empty-element rule when it is null.
        if (apiCallDetails.getStopTime() != null)
            xtw.add(eventFactory.createCharacters(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(
                    apiCallDetails.getStopTime().toInstant(), ZoneId.systemDefault()))));
        xtw.add(eventFactory.createEndElement(Q_END_TIME, null));

        xtw.add(eventFactory.createStartElement(Q_PROTOGENI_SPEW_LOG_URL, null, null));
        xtw.add(eventFactory.createCharacters(apiCallDetails.getProtogeniSpewLogUrl()));
        xtw.add(eventFactory.createEndElement(Q_PROTOGENI_SPEW_LOG_URL, null));

        // The exception element appears only when an exception string was recorded, so its absence
        // means the call finished without one.
        if (apiCallDetails.getExceptionString() != null) {
            xtw.add(eventFactory.createStartElement(Q_EXCEPTION, null, null));
            xtw.add(eventFactory.createCharacters(apiCallDetails.getExceptionString()));
            xtw.add(eventFactory.createEndElement(Q_EXCEPTION, null));
        }

        // Every start element above has a matching end element, so after this line the writer is
        // back at the nesting depth it had before the call. The caller can then write the next
        // record or close its own parent element.
        xtw.add(eventFactory.createEndElement(Q_CALL, null));
    }
}
