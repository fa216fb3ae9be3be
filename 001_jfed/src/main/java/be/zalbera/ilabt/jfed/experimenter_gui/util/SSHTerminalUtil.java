/*
 * Chooses the login name, host, port, SSH key and proxies for a node and hands them to the
 * external terminal launcher. Both public entry points only decide the username. They then call
 * launch, which reads the host and port from the node's first login service. The SSH key comes
 * from the preferences when one is overridden, otherwise from the logged in user. The proxies come
 * from the user's authority.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ExternalSshTerminal;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.UserSshKeyInfo;

import java.util.List;

import javax.inject.Inject;

/**
 * Opens an SSH terminal on a node of an experiment, with the login of the node's first login
 * service, or with the user's own name.
 */
public class SSHTerminalUtil {
    private final GeniUserProvider geniUserProvider;
    private final ExternalSshTerminal externalSshTerminal;
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    public SSHTerminalUtil(GeniUserProvider geniUserProvider, ExternalSshTerminal externalSshTerminal, JFedGuiPreferences jFedPreferences) {
        this.geniUserProvider = geniUserProvider;
        this.externalSshTerminal = externalSshTerminal;
        this.jFedPreferences = jFedPreferences;
    }

    public void launchSSHTerminal(FXRspecNode node, Slice slice) {
        // The node must have at least one login service, since get(0) is read here and again in
        // launch.
        launch(node, node.getLoginServices().get(0).getUsername());
    }

    public void launchSSHTerminalForcedLocalUser(FXRspecNode node, Slice slice) {
        // Only the username changes; host and port still come from the node's first login service.
        launch(node, geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName());
    }

    private void launch(FXRspecNode node, String username) {
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        RspecLoginService login = node.getLoginServices().get(0);
        // An overridden key from the preferences wins; only when none is set is the key derived
        // from the logged in user.
        SshKeyInfo keyInfo = jFedPreferences.getOverriddenSshKeyInfo();
        if (keyInfo == null) keyInfo = new UserSshKeyInfo(user);
        // A user without an authority gets an empty proxy list instead of a NullPointerException.
        externalSshTerminal.launch(username, login.getHostname(), login.getPort(),
                user.getUserAuthority() == null ? List.of() : user.getUserAuthority().getProxies(), user, keyInfo);
    }
}
