package be.zalbera.ilabt.jfed.util;

/**
 * The user's proxy settings as the experiment controller's SSH connection pool gets them. The pool
 * only keeps it: the node logins it makes are direct.
 */
public class ProxyPreferencesManager {
}
