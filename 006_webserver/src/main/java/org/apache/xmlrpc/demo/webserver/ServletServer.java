package org.apache.xmlrpc.demo.webserver;

import org.apache.xmlrpc.webserver.ServletWebServer;

/** 
 * Illustrates how the servlet engine can be embedded and
 * started in a stand-alone java application.
 */
public class ServletServer {

    private static final int port = 8080;

    public static void main(String[] args)
    throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        MyServlet servlet = new MyServlet();
        ServletWebServer server = new ServletWebServer(servlet, port);

        // args[0] is read with no length check, so running with no arguments throws
        // ArrayIndexOutOfBoundsException before the server is started or stopped.
        System.out.println(args[0]);

        if (args[0].equals("start")) {
            server.start();
        } else {
            // Any argument other than exactly "start" (case-sensitive) shuts the server down
            // instead.
            server.shutdown();
        }
        
   }
}
