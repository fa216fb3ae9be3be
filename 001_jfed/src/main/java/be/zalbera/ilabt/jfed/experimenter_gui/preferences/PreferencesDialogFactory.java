/*
 * Builds a modal dialog from the current SSH preferences and checks the key file when OK is
 * pressed. The three values are written back only when the dialog closes through OK. The check
 * runs in an event filter on the OK button, so a bad file keeps the dialog open with the entered
 * values still in place.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/** The preferences dialog: SSH proxy, ssh-agent and the SSH key file used instead of the login key. */
public class PreferencesDialogFactory {
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    public PreferencesDialogFactory(JFedGuiPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    /** Shows the dialog and waits; OK stores the changes, unless the SSH key file holds no PEM private key. */
    public void showDialog() {
        CheckBox useProxy = new CheckBox("Use the SSH proxy of the authority for SSH");
        useProxy.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
        CheckBox useAgent = new CheckBox("Add the key to ssh-agent and forward the agent");
        useAgent.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE));
        // Holds the stored path, which may be empty; an empty field means the login key is used,
        // as the prompt text says.
        TextField keyFile = new TextField(jFedPreferences.getString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE));
        keyFile.setPromptText("empty: the login key");

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Preferences");
        dialog.getDialogPane().setContent(new VBox(10, useProxy, useAgent, new Label("SSH private key file (PEM):"), keyFile));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // An event filter runs before the button's own handler, so consuming the event there keeps
        // the dialog from closing.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            try {
                // An empty field skips the check, so clearing the path is always accepted.
                if (keyFile.getText() != null && !keyFile.getText().isEmpty()) {
                    JFedGuiPreferences.readSshKeyInfo(keyFile.getText());
                }
            } catch (Exception ex) {
                JFDialogs.create().owner(dialog.getDialogPane()).title("SSH key file").masthead("Cannot use this SSH key file")
                         .message(keyFile.getText() + " does not exist or holds no PEM private key (RSA, PKCS#8, without password).").showError();
                e.consume();
            }
        });
        // Cancel, or closing the window, leaves every preference unchanged.
        if (dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent()) {
            // The checkbox states are stored through setString as the text "true" or "false".
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, Boolean.toString(useProxy.isSelected()));
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHAGENT_USE, Boolean.toString(useAgent.isSelected()));
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE, keyFile.getText());
        }
    }
}
