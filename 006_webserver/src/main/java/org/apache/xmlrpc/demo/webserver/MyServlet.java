package org.apache.xmlrpc.demo.webserver;

import org.apache.xmlrpc.webserver.XmlRpcServlet;

/**
 * The servlet that ServletServer embeds: an XmlRpcServlet whose handlers are
 * mapped by the resource org/apache/xmlrpc/webserver/XmlRpcServlet.properties.
 */
public class MyServlet extends XmlRpcServlet {
    /**
     * Servlets are Serializable; the fixed id keeps the serial form stable.
     */
    private static final long serialVersionUID = 1L;
}
