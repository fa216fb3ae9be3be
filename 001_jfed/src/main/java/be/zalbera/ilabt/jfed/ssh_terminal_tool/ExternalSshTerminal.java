package be.zalbera.ilabt.jfed.ssh_terminal_tool;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens an xterm window running ssh to a host, logging in with the key set in the preferences, else the given key. */
public class ExternalSshTerminal {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalSshTerminal.class);

    private final JFedGuiPreferences jFedPreferences;

    @Inject
    public ExternalSshTerminal(JFedGuiPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * When the preferences say so, ssh goes through the first SSH proxy of the list and the key is
     * added to ssh-agent and forwarded. Returns the terminal process, or null if it could not start.
     */
    public Process launch(String username, String hostname, int port, List<? extends JFedConnection.ProxyInfo> proxies,
                          GeniUser geniUser, SshKeyInfo sshKeyInfo) {
        try {
            SshKeyInfo overrideSshKeyInfo = jFedPreferences.getOverriddenSshKeyInfo();
            if (overrideSshKeyInfo != null) {
                sshKeyInfo = overrideSshKeyInfo;
            }
            File keyFile = File.createTempFile("ssh-key", ".pem");
            keyFile.deleteOnExit();
            Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
            Files.write(keyFile.toPath(), KeyUtil.privateKeyToAnyPem(sshKeyInfo.getPrivateKey()).getBytes());

            List<String> command = new ArrayList<>(List.of("xterm", "-T", username + "@" + hostname, "-e", "ssh",
                    "-i", keyFile.getPath(), "-p", Integer.toString(port),
                    "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null"));
            if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH) && proxies != null) {
                for (JFedConnection.ProxyInfo proxy : proxies) {
                    if (proxy instanceof JFedConnection.SshProxyInfo) {
                        command.addAll(List.of("-o", "ProxyCommand=ssh -i " + keyFile.getPath() + " -p " + proxy.getPort()
                                + " -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -W %h:%p "
                                + ((JFedConnection.SshProxyInfo) proxy).getUsername() + "@" + proxy.getHostname()));
                        break;
                    }
                }
            }
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE)) {
                processBuilder.environment().put("SSH_AUTH_SOCK", SshAgentHelper.addKey(keyFile));
                command.add("-A");
            }
            command.add(username + "@" + hostname);
            LOG.info("Launching " + command);
            return processBuilder.inheritIO().start();
        } catch (Exception e) {
            LOG.error("Could not open the SSH terminal: " + e.getMessage(), e);
            JFDialogs.create().title("SSH terminal").masthead("Could not open the SSH terminal").showException(e);
            return null;
        }
    }
}
