package org.apache.xmlrpc;

import java.util.Vector;

/**
 * Handler which receives an object implementing user and password
 * along with the method name and parameters.
 */
public interface AuthenticationObjectXmlRpcHandler {
    /**
     * Any exception thrown here propagates to the caller; params holds the call's arguments in
     * their order.
     */
    public Object execute (String method, Vector params, AuthenticationObject auth)
        throws Exception;
}
