/*
 * Keeps one JSch SSH session per node of the experiment's current model RSpec, keyed by node
 * unique id, and publishes four read-only flags telling whether all or any nodes can be, or are,
 * connected. getSession() opens sessions on demand and initAllConnection() opens them for every
 * node on a background thread. refresh() recomputes the flags from the nodes' login services and
 * the open sessions, and runs again when a node's login services change, a session opens or the
 * RSpec property is replaced. Replacing the RSpec disconnects and drops every session.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.model;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.controller.SshConnectionProvider;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.ProxyPreferencesManager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * One SSH session per node of the experiment, logged in with the user's private key on the first
 * login service of the node. A node is connectable when it has a login service.
 */
public class SshConnectionPool implements SshConnectionProvider {
    private final ObjectProperty<FXModelRspec> modelRspec;
    private final GeniUser user;
    private final ProxyPreferencesManager proxyPreferencesManager;
    /**
     * A concurrent map, because getSession() writes it from the background connect thread while
     * refresh() reads it on the JavaFX thread.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ReadOnlyBooleanWrapper allConnectable = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper anyConnectable = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper allConnected = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper anyConnected = new ReadOnlyBooleanWrapper(false);
    /**
     * Held in a field so the very same listener instance can later be removed from the old RSpec's
     * nodes.
     */
    private final InvalidationListener refreshListener = o -> refresh();

    public SshConnectionPool(ObjectProperty<FXModelRspec> modelRspec, GeniUser user, ProxyPreferencesManager proxyPreferencesManager) {
        this.modelRspec = modelRspec;
        this.user = user;
        this.proxyPreferencesManager = proxyPreferencesManager;
        // Listeners move from the old RSpec's nodes to the new one's; only the nodes present at
        // that moment are watched. The sessions belong to the old nodes, so all are closed and
        // dropped before the flags are recomputed.
        modelRspec.addListener((o, oldRspec, newRspec) -> {
            if (oldRspec != null)
                for (FXRspecNode n : oldRspec.getNodes()) n.getLoginServices().removeListener(refreshListener);
            if (newRspec != null)
                for (FXRspecNode n : newRspec.getNodes()) n.getLoginServices().addListener(refreshListener);
            for (Session s : sessions.values()) s.disconnect();
            sessions.clear();
            refresh();
        });
        // The property may already hold an RSpec, which the change listener above would never
        // report.
        if (modelRspec.get() != null)
            for (FXRspecNode n : modelRspec.get().getNodes()) n.getLoginServices().addListener(refreshListener);
        refresh();
    }

    private void refresh() {
        List<FXRspecNode> nodes = modelRspec.get() == null ? List.of() : modelRspec.get().getNodes();
        // The all-flags start true only when there are nodes, so an empty or missing RSpec gives
        // all four false. Example: three nodes, two with login services, one of those connected:
        // allConnectable false, anyConnectable true, allConnected false, anyConnected true.
        boolean allNodesConnectable = !nodes.isEmpty(), anyNodeConnectable = false, allNodesConnected = !nodes.isEmpty(), anyNodeConnected = false;
        for (FXRspecNode n : nodes) {
            boolean connectable = !n.getLoginServices().isEmpty();
            Session s = sessions.get(n.getUniqueId());
            boolean connected = s != null && s.isConnected();
            allNodesConnectable &= connectable;
            anyNodeConnectable |= connectable;
            allNodesConnected &= connected;
            anyNodeConnected |= connected;
        }
        allConnectable.set(allNodesConnectable);
        anyConnectable.set(anyNodeConnectable);
        allConnected.set(allNodesConnected);
        anyConnected.set(anyNodeConnected);
    }

    /** Connects to every connectable node in the background; the properties follow on the JavaFX thread. */
    public void initAllConnection() {
        // The node list is copied here, on the caller's thread, so later changes to the RSpec's
        // list do not disturb the background loop.
        List<FXRspecNode> nodes = modelRspec.get() == null ? List.of() : List.copyOf(modelRspec.get().getNodes());
        Thread t = new Thread(() -> {
            for (FXRspecNode n : nodes) {
                try {
                    if (!n.getLoginServices().isEmpty()) getSession(n.getUniqueId());
                } catch (Exception e) {
                    // the node stays unconnected; a command on it reports the error
                }
            }
            // One refresh at the end also covers nodes whose connect failed, since getSession()
            // schedules a refresh only on success.
            Platform.runLater(this::refresh);
        }, "SshConnectionPool");
        // A daemon thread, so a connect still in progress does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronized, so two callers asking for the same node cannot both open a session. A
     * connected session is reused; a missing or dropped one is replaced by a new session to the
     * node's first login service with a 15-second timeout. Throws when there is no RSpec, no node
     * with that id, or no login service on it.
     */
    @Override
    public synchronized Session getSession(String nodeUniqueId) throws JSchException {
        Session session = sessions.get(nodeUniqueId);
        if (session != null && session.isConnected()) return session;
        FXRspecNode node = modelRspec.get() == null ? null : modelRspec.get().getNodeByUniqueId(nodeUniqueId);
        if (node == null || node.getLoginServices().isEmpty())
            throw new JSchException("No SSH login known for node " + nodeUniqueId);
        session = connect(user, node.getLoginServices().get(0), 15000);
        sessions.put(nodeUniqueId, session);
        // The flags are JavaFX properties and this may run on the background thread, so the
        // refresh is posted to the JavaFX thread.
        Platform.runLater(this::refresh);
        return session;
    }

    /** Opens an SSH session to the login, authenticated with the user's private key. */
    public static Session connect(GeniUser user, RspecLoginService login, int timeoutMillis) throws JSchException {
        // A fresh JSch per call holding only this user's key: the private key is turned into PEM
        // text and passed as ASCII bytes under the identity name "user", with no public key and no
        // passphrase.
        JSch jsch = new JSch();
        jsch.addIdentity("user", KeyUtil.privateKeyToAnyPem(user.getPrivateKey()).getBytes(StandardCharsets.US_ASCII), null, null);
        Session session = jsch.getSession(login.getUsername(), login.getHostname(), login.getPort());
        session.setConfig("StrictHostKeyChecking", "no");
        // Blocks until the session is up or the timeout in milliseconds passes; failures surface
        // as JSchException.
        session.connect(timeoutMillis);
        return session;
    }

    public ReadOnlyBooleanProperty allConnectableProperty() { return allConnectable.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty anyConnectableProperty() { return anyConnectable.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty allConnectedProperty() { return allConnected.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty anyConnectedProperty() { return anyConnected.getReadOnlyProperty(); }
}
