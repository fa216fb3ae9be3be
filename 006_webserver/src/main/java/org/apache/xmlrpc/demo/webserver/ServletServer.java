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
        MyServlet servlet = new MyServlet();
        ServletWebServer server = new ServletWebServer(servlet, port);

        // No argument counts as an argument other than "start".
        String command = args.length > 0 ? args[0] : "";
        System.out.println(command);

        if (command.equals("start")) {
            server.start();
        } else {
            // Any argument other than exactly "start" (case-sensitive) shuts down this process's
            // own server, which was never started; a server running in another process is not
            // reached.
            server.shutdown();
        }
        
   }
}
