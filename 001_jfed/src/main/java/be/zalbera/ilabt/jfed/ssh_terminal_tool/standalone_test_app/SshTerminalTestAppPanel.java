/*
 * Controller for the test app's FXML panel: it shows which SSH public key, proxy setting and
 * ssh-agent setting are in effect, and reads a username, host and port for a test connection.
 * initialize pre-fills the username and calls updateLabels, and editPreferences calls updateLabels
 * again after showing the preferences dialog. openTerminal parses the port and passes the fields,
 * the user's authority proxies and the user's own key to ExternalSshTerminal.launch.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.PreferencesDialogFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ExternalSshTerminal;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.UserSshKeyInfo;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTerminalTestAppPanel extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(SshTerminalTestAppPanel.class);
    private static final String SSH_TERMINAL_TEST_APP_GUI_FXML = "SshTerminalTestApp.fxml";

    private final GeniUserProvider geniUserProvider;
    private final ExternalSshTerminal externalSshTerminal;
    private final PreferencesDialogFactory preferencesDialogFactory;
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    SshTerminalTestAppPanel(GeniUserProvider geniUserProvider,
                            ExternalSshTerminal externalSshTerminal,
                            PreferencesDialogFactory preferencesDialogFactory,
                            JFedGuiPreferences jFedPreferences) {
        this.geniUserProvider = geniUserProvider;
        this.externalSshTerminal = externalSshTerminal;
        this.preferencesDialogFactory = preferencesDialogFactory;
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private TextArea sshKeyLabel;

    @FXML
    private Label proxyEnabledLabel;

    @FXML
    private Label sshAgentEnabledLabel;

    @FXML
    private TextField testHostLabel;
    @FXML
    private TextField testPortLabel;
    @FXML
    private TextField usernameLabel;

    @FXML
    private void initialize() {
        LOG.debug("Ssh Terminal Test App initialize");
        if (geniUserProvider.isUserLoggedIn()) {
            // The encoded resource name of the user URN is used as the default remote username,
            // and the field stays editable; with no login the field keeps its FXML value.
            usernameLabel.setText(geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName());
        }

        updateLabels();
    }

    public void updateLabels() {
        if (geniUserProvider.isUserLoggedIn()) {
            GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
            // A key set in the preferences takes precedence over the logged-in user's own key for
            // the key that is displayed.
            SshKeyInfo overrideSshKeyInfo = jFedPreferences.getOverriddenSshKeyInfo();
            SshKeyInfo sshKeyInfo;
            if (overrideSshKeyInfo != null) {
                LOG.info("ExternalSshTerminal: The preferences are overriding the SSH key used (" + overrideSshKeyInfo.getClass()
                                                                                                                       .getName() + ").");
                sshKeyInfo = overrideSshKeyInfo;
            } else {
                LOG.info("ExternalSshTerminal: The user's SSH key will be used.");
                sshKeyInfo = new UserSshKeyInfo(geniUser);
            }

            // The public key is shown in OpenSSH authorized_keys text form so it can be copied
            // from the text area.
            sshKeyLabel.setText(KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(sshKeyInfo.getPublicKey()));
        } else {
            sshKeyLabel.setText("No user logged in");
        }

        // The proxy preference is shown as its raw string value, not as a boolean.
        proxyEnabledLabel.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));

        sshAgentEnabledLabel.setText(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE) ? "true" : "false");
    }

    @FXML
    public void editPreferences(final ActionEvent actionEvent) {
        LOG.debug("Ssh Terminal Test App editPreferences");

        // The labels are read again after showDialog returns, so preference changes saved by then
        // are shown.
        preferencesDialogFactory.showDialog();
        updateLabels();
    }

    @FXML
    public void openTerminal(final ActionEvent actionEvent) {
        LOG.debug("Ssh Terminal Test App openTerminal");
        // The assert is only checked when assertions are enabled; without it, getLoggedInGeniUser
        // is called even when no user is logged in.
        assert geniUserProvider.isUserLoggedIn();

        final GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
        // The terminal always gets the user's own key, even when updateLabels shows a key
        // overridden in the preferences.
        UserSshKeyInfo userSshKeyInfo = new UserSshKeyInfo(geniUser);

        final String targetServerUserName = usernameLabel.getText();
        final String hostName = testHostLabel.getText();
        final int port;
        try {
            // Integer.parseInt rejects any text that is not a plain integer, such as "ssh" or "
            // 22" with a leading space. An error dialog is then shown and the method returns
            // without launching.
            port = Integer.parseInt(testPortLabel.getText());
        } catch (NumberFormatException e) {
            JFDialogs.create().owner(testPortLabel).title("Open terminal").masthead("Invalid port")
                     .message("The port \"" + testPortLabel.getText() + "\" is not a number.").showError();
            return;
        }

        // The proxies come from the logged-in user's authority, not from the proxy preference
        // shown in proxyEnabledLabel.
        externalSshTerminal.launch(targetServerUserName,
                                   hostName,
                                   port,
                                   geniUser.getUserAuthority().getProxies(),
                                   geniUser,
                                   userSshKeyInfo);
    }
}
