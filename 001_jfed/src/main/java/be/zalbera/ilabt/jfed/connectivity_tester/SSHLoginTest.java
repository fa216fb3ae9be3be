/*
 * Checks that an SSH login to one host and port works with a private key, either directly or
 * through a SOCKS4 proxy or an SSH jump host. call first picks the key: a key set in preferences
 * wins, but an encrypted one skips the test; otherwise the logged-in user's key is used. With an
 * unencrypted key it registers the key with JSch, opens a session, runs one command over an exec
 * channel, waits for the channel to close and reports success, while connection errors become
 * FAILED results. The nested SSHProxy tunnels JSch's connection through an SSH server using a
 * Ganymed-based socket.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.UserSshKeyInfo;
import be.zalbera.ilabt.jfed.util.GanymedSshSocketImplFactory;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.SSLCertificateDownloader;
import be.zalbera.ilabt.jfed.util.SshServerProxyHelper;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHLoginTest implements ConnectivityTest {
    private final static Logger LOG = LoggerFactory.getLogger(SSHLoginTest.class);

    private final String hostname;
    private final int port;
    private final String username;
    /**
     * Null means a direct connection. An SshProxyInfo selects the SSH tunnel, and any other kind
     * is used as a SOCKS4 proxy.
     */
    private final JFedConnection.ProxyInfo proxyInfo;
    private final GeniUserProvider geniUserProvider;
    private final JFedGuiPreferences jFedPreferences;

    public SSHLoginTest(String hostname, int port, String username, JFedConnection.ProxyInfo proxyInfo, GeniUserProvider geniUserProvider, JFedGuiPreferences jFedPreferences) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.proxyInfo = proxyInfo;
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
    }


    @Override
    public String getName() {
        return "SSH Login " + username + "@" + hostname + ":" + port + ((proxyInfo == null) ? "" : " with proxy " + proxyInfo);
    }

    @Override
    public boolean isLoginRequired() {
        // A login is needed because the fallback key comes from the logged-in user through
        // geniUserProvider.
        return true;
    }

    @Override
    public ConnectivityTestResult call() {
        // A key overridden in preferences takes priority over the user's own key.
        SshKeyInfo sshKeyInfo = jFedPreferences.getOverriddenSshKeyInfo();

        // An encrypted override cannot be unlocked here, so the test is skipped instead of falling
        // back to the user's key.
        if((sshKeyInfo != null) && (! sshKeyInfo.hasUnencryptedPrivateKey())){
            LOG.info("Private key in preferences is encrypted. Login cannot be tested. sshKeyInfo.getPrivateKey()="
                    + (sshKeyInfo.getPrivateKey() == null ? "null" : "notnull") + " sshKeyInfo.hasUnencryptedPrivateKey()="
                    + sshKeyInfo.hasUnencryptedPrivateKey());
            return new ConnectivityTestResult(Status.SKIPPED, "Private key in preferences is encrypted. Login cannot be tested.");
        }

        if(sshKeyInfo == null){
            LOG.info("The user's SSH key will be used.");
            // The user's key may itself be encrypted or lack a private key; those cases fall
            // through to the SKIPPED result at the end.
            sshKeyInfo = new UserSshKeyInfo(geniUserProvider.getLoggedInGeniUser());
        }

        if((sshKeyInfo != null) && (sshKeyInfo.hasUnencryptedPrivateKey())){
            if(sshKeyInfo.getPrivateKey() != null){
                JSch jSch = new JSch();
                Session session = null;
                try {
                    // The key is converted to PEM text and handed to JSch as ASCII bytes, with no
                    // public key and no passphrase, under a fixed identity name.
                    String privKey = new String(KeyUtil.privateKeyToAnyPem(sshKeyInfo.getPrivateKey()));
                    jSch.addIdentity("TEST", privKey.getBytes("US-ASCII"), null, null);
                } catch (UnsupportedEncodingException | JSchException e) {
                    // No session exists yet at this point, so there is nothing to disconnect.
                    LOG.error("Error while registring private key", e);
                    return new ConnectivityTestResult(Status.FAILED, "Received an error while registering private key", e);
                }

                try {
                    session = jSch.getSession(username, hostname, port);
                    Properties config = new Properties();
                    // Host key checking is turned off so that a host key not yet known does not
                    // stop the login; only authentication is being tested.
                    config.put("StrictHostKeyChecking", "no");
                    session.setConfig(config);


                    if (proxyInfo != null) {
                        if (proxyInfo instanceof JFedConnection.SshProxyInfo) {
                            LOG.info("Using SSH proxy for SSH connection: " + proxyInfo);
                            // SSHProxy carries the TCP connection through the SSH server described
                            // by proxyInfo.
                            session.setProxy(new SSHProxy((JFedConnection.SshProxyInfo)proxyInfo));
                        } else {
                            // Any other proxy kind is treated as SOCKS4 at its host and port.
                            session.setProxy(new ProxySOCKS4(proxyInfo.getHostname(), proxyInfo.getPort()));
                            LOG.info("Using ProxySOCKS4 for SSH connection: " + proxyInfo);
                        }
                    }

                    // connect does the TCP connection and the authentication together and throws
                    // JSchException if either fails.
                    session.connect();

                    if (session.isConnected()) {
                        // The session is authenticated.

                        LOG.debug("Successfully authenticated {}@{}:{}", username, hostname, port);

                        // Open a channel and execute a command that should do no harm.
                        // Any successful output from this command means SSH works ok
                        Channel channel = session.openChannel("exec");
                        ((ChannelExec) channel).setCommand("uname -a");
                        // No stdin is supplied, so the command gets no input.
                        channel.setInputStream(null);

                        // stderr and stdout are collected in memory only for logging; neither one
                        // decides the result status.
                        ByteArrayOutputStream errStream = new ByteArrayOutputStream();
                        ((ChannelExec) channel).setErrStream(errStream);

                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        channel.setOutputStream(outStream);

                        channel.connect();
                        // Polls every 100 ms until the remote command ends, with no time limit, so
                        // a hanging command keeps the test here until the thread is interrupted.
                        while (! channel.isClosed()) {
                            LOG.debug("Waiting for test-commands to finish..");
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // the test is cancelled: stop waiting, and keep the interrupt for the caller
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        // The exit status is only logged, so a nonzero exit still gives SUCCEEDED
                        // once authentication has worked.
                        LOG.debug("Test-channel exited with status " + channel.getExitStatus());
                        LOG.info("Output of test-commands: " + outStream.toString());
                        if (errStream.size() > 0) {
                            LOG.warn("Error-output of test-commands: " + errStream.toString());

                        }

                        return new ConnectivityTestResult(Status.SUCCEEDED, "Successfully authenticated " + username + "@" + hostname + ":" + port);
                    } else {
                        LOG.debug("Could not authenticate to {}@{}:{}", username, hostname, port);
                        return new ConnectivityTestResult(Status.FAILED, "Could not authenticate to " + username + "@" + hostname + ":" + port);

                    }
                } catch (JSchException e) {
                    // Refused connections and failed authentication both arrive here as
                    // JSchException.
                    LOG.error("Got error while testing connectivity to node", e);
                    return new ConnectivityTestResult(Status.FAILED, "Received an error while connecting", e);
                } finally {
                    // Runs on every exit path after getSession, so the session is closed after
                    // both success and failure returns.
                    if(session != null){
                        session.disconnect();
                    }
                }
            }
        }


        // Reached when the user's key is encrypted or when an unencrypted key info holds no
        // private key.
        LOG.info("Private key in preferences is encrypted. Login cannot be tested.sshKeyInfo == " +
                (sshKeyInfo == null ? "null" : "notnull sshKeyInfo.hasUnencryptedPrivateKey()=" +
                        sshKeyInfo.hasUnencryptedPrivateKey() + " sshKeyInfo.getPrivateKey()=" + (sshKeyInfo.getPrivateKey() == null ? "null" : "notnull")));
        return new ConnectivityTestResult(Status.SKIPPED, "Private key in preferences is encrypted (" + (sshKeyInfo == null ? "null" : (sshKeyInfo.hasUnencryptedPrivateKey()) ? "false, but privKey=" + (sshKeyInfo.getPrivateKey() == null ? "null" : "notnull"): "true") + "). Login cannot be tested.");
    }

    /**
     * Adapts an SSH tunnel to JSch's Proxy interface: JSch calls connect with the target host and
     * then reads and writes through the streams of the socket created there.
     */
    private static class SSHProxy implements Proxy{
        private final JFedConnection.SshProxyInfo proxyInfo;
        SSLSocketFactory factory;
        private Socket underlying;

        public SSHProxy(JFedConnection.SshProxyInfo proxyInfo) {
            this.proxyInfo = proxyInfo;

            // Builds a TLS socket factory whose trust manager wraps the default one initialised
            // from the system trust store.
            KeyStore systemTrustStore = JFedTrustStore.getSystemTrustStore();

            SSLContext context = null;
            try {
                context = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(systemTrustStore);
                X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                SSLCertificateDownloader.SavingTrustManager tm = new SSLCertificateDownloader.SavingTrustManager(defaultTrustManager);
                context.init(null, new TrustManager[]{tm}, null);
                factory = context.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void connect(SocketFactory socketFactory, String host, int port, int timeout) throws Exception {
            // The proxy's own key is converted to PEM text on each connect, so proxyInfo's SSH key
            // info must hold a private key.
            SshServerProxyHelper.SshProxyInfo sshServerProxyInfo = new SshServerProxyHelper.SshProxyInfo(
                    new InetSocketAddress(proxyInfo.getHostname(), proxyInfo.getPort()),
                    proxyInfo.getUsername(), proxyInfo.getHostKey(), new String(KeyUtil.privateKeyToAnyPem(proxyInfo.getSshKeyInfo().getPrivateKey()))
            );

            // The factory supplies the SocketImpl that carries this socket's traffic through the
            // SSH server.
            GanymedSshSocketImplFactory sshHSocketImplFactory = GanymedSshSocketImplFactory.getFactory(sshServerProxyInfo);

            // The tunnel socket connects to the target with its own 10000 ms timeout instead of
            // the socketFactory and timeout passed in by JSch.
            underlying = new SSHSocket(sshHSocketImplFactory);
            underlying.connect(new InetSocketAddress(host,port), 10000);
        }
        /**
         * Subclasses Socket only to reach the protected Socket(SocketImpl) constructor.
         */
        private static class SSHSocket extends Socket{
            public SSHSocket(GanymedSshSocketImplFactory ganymedSshSocketImplFactory) throws SocketException {
                super(ganymedSshSocketImplFactory.createSocketImpl());
            }
        }

        /**
         * connect must have run first, because underlying is null until then.
         */
        @Override
        public InputStream getInputStream() {
            try {
                return underlying.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return underlying.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public Socket getSocket() {
            return underlying;
        }

        /**
         * Closing before connect does nothing, since underlying is still null.
         */
        @Override
        public void close() {
            try {
                if (underlying != null) {
                    underlying.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
