package be.zalbera.ilabt.jfed.rspec.model.controller;

import com.jcraft.jsch.Session;

/**
 * Gives the connected SSH session to the node with the given unique id.
 */
public interface SshConnectionProvider {
    Session getSession(String nodeUniqueId) throws Exception;
}
