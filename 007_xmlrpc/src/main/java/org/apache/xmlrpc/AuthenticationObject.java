package org.apache.xmlrpc;

/**
 * Brings authentication into XML-RPC: an object which implements
 * user and password is passed instead of separate strings.
 */
 public interface AuthenticationObject {
    /**
     * The user name and password travel together in one object, so a handler receives both through
     * a single parameter.
     */
    public String getUser ();
    public String getPassword ();
}
