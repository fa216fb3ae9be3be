package org.apache.xmlrpc.demo.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

public class ServletServerTest {

    @Test
    public void startedServerAnswersAnXmlRpcCall() throws Exception {
        // The call below needs the server that main starts to be listening on port 8080 of the
        // loopback address.
        ServletServer.main(new String[] {"start"});
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://127.0.0.1:8080/"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        try {
            // No handler named sample.sum is mapped, so the server answers with a fault.
            client.execute("sample.sum", new Object[] {1, 2});
            fail("no handler is mapped");
        } catch (XmlRpcException e) {
            // the fault travelled back as an XML-RPC response
            assertEquals("No such handler: sample.sum", e.getMessage());
        }
    }
}
