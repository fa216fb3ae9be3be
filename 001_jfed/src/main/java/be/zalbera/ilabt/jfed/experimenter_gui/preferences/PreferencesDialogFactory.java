package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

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

    /** Shows the dialog and waits; OK stores the changes. */
    public void showDialog() {
        CheckBox useProxy = new CheckBox("Use the SSH proxy of the authority for SSH");
        useProxy.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
        CheckBox useAgent = new CheckBox("Add the key to ssh-agent and forward the agent");
        useAgent.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE));
        TextField keyFile = new TextField(jFedPreferences.getString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE));
        keyFile.setPromptText("empty: the login key");

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Preferences");
        dialog.getDialogPane().setContent(new VBox(10, useProxy, useAgent, new Label("SSH private key file (PEM):"), keyFile));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent()) {
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, Boolean.toString(useProxy.isSelected()));
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHAGENT_USE, Boolean.toString(useAgent.isSelected()));
            jFedPreferences.setString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE, keyFile.getText());
        }
    }
}
