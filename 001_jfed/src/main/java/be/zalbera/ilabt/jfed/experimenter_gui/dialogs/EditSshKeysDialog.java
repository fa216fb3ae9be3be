/*
 * Lets the user edit the SSH keys of a slice's users as XML and submit them as a task on the
 * experiment. The constructor loads the FXML layout with this object as root and controller, and
 * builds the dialog. It checks each non-fake authority of the slice for key-editing support, and
 * fills the editor with XML merged from the user, the model and the request rspec. showDialog then
 * either warns that no authority supports editing or opens the dialog. The OK action parses the
 * editor text back into user specs before submitting them. For some users, an extra button fetches
 * slice members' keys and merges them into the editor text.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.FetchSliceMemberSshKeysTask;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.parser.extensions.UserSpecParser;
import be.zalbera.ilabt.jfed.rspec.parser.extensions.UserSpecWriter;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.UserSshKeyInfo;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSshKeysDialog extends VBox {
    private static final Logger LOG = LoggerFactory.getLogger(EditSshKeysDialog.class);

    /**
     * Resolved relative to this class's package through getResource.
     */
    private static final String EDIT_SSH_KEYS_DIALOG_FXML = "EditSshKeysDialog.fxml";

    private final Window parentWindow;
    private final Slice slice;
    private final ExperimentController experimentController;
    private final ExperimentTasksFactory experimentTasksFactory;
    /**
     * True when at least one non-fake authority of the slice supports editing. It is fixed at
     * construction and checked by showDialog.
     */
    private final boolean hasSupportingAuthorities;
    private final GeniUserProvider geniUserProvider;
    private final EasyModel easyModel;
    private final JFedGuiPreferences jFedPreferences;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory;

    /**
     * Filled in by FXMLLoader during load(), so these fields are null until the load call in the
     * constructor returns.
     */
    @FXML private TextArea xmlUsersField;
    @FXML private Label informationLabel;
    @FXML private Button fetchSshKeysButton;
    @FXML private ProgressBar fetchSshKeysProgressBar;

    private final Dialog dialog;
    private final DialogAction editSSHKeysAction;

    EditSshKeysDialog(Window parentWindow, ExperimentController experimentController, ExperimentTasksFactory experimentTasksFactory, GeniUserProvider geniUserProvider, EasyModel easyModel, JFedGuiPreferences jFedPreferences, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory) {
        this.parentWindow = parentWindow;
        this.experimentController = experimentController;
        this.experimentTasksFactory = experimentTasksFactory;
        this.geniUserProvider = geniUserProvider;
        this.easyModel = easyModel;
        this.jFedPreferences = jFedPreferences;
        this.automaticAggregateManagerWrapperFactory = automaticAggregateManagerWrapperFactory;
        // The slice reference is taken once here and used for both the authority check and the
        // initial XML.
        this.slice = experimentController.getExperiment().getSlice();

        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(EDIT_SSH_KEYS_DIALOG_FXML));
        // Root and controller are both this object, so the FXML must use fx:root, and its @FXML
        // fields bind to this class.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            LOG.error("Error loading SSH-editing dialog", ex);
            // Without its layout the dialog is unusable, so construction aborts with an unchecked
            // exception.
            throw new RuntimeException(ex);
        }

        // Lets the XML editor take all spare vertical space in the VBox.
        setVgrow(xmlUsersField, Priority.ALWAYS);

        dialog = new Dialog(parentWindow, "Edit SSH-keys");
        dialog.setMasthead("Edit SSH-keys");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.GROUP, Color.BLUE));
        dialog.setContent(this);
        // The OK button runs onEditSshKeysAction, which hides the dialog itself, and only after
        // valid input.
        editSSHKeysAction = new DialogAction("Edit SSH Keys", ButtonBar.ButtonType.OK_DONE, false, false, false, this::onEditSshKeysAction);
        dialog.getActions().setAll(editSSHKeysAction, Dialog.ACTION_CANCEL);

        List<String> unsupportedAuthorityNames = new ArrayList<>();

        boolean supported = false;
        for (SfaAuthority authority : slice.getAuthorities()) {
            // Fake authorities are skipped entirely. They neither count as supporting nor appear
            // in the unsupported list, so a slice with only fake authorities never gets the
            // editing dialog.
            if (authority.isFake()) continue;

            // check whether the authority's aggregate manager supports editing SSH keys
            if (automaticAggregateManagerWrapperFactory.create(authority).isEditSshKeysSupported()) {
                supported = true;
            } else {
                unsupportedAuthorityNames.add(authority.getHrn());
            }
        }
        hasSupportingAuthorities = supported;

        // Appends one line to the FXML-provided text. For names a and b it adds a new line "- a, b
        // do not support editing SSH-keys"; a single name gets "does" instead of "do".
        if (!unsupportedAuthorityNames.isEmpty())
            informationLabel.setText(informationLabel.getText() + "\n- " + Joiner.on(", ").join(unsupportedAuthorityNames) + ((unsupportedAuthorityNames.size() == 1) ? " does" : " do") + " not support editing SSH-keys");

        String initialXml;
        try {
            // When the model holds no user keys, one public key is derived and added to the shared
            // model, and that addition stays in the model after the dialog closes.
            if(easyModel.getUserKeys() == null || easyModel.getUserKeys().isEmpty()) {
                // A key set in the preferences takes precedence over the logged-in user's own key.
                SshKeyInfo overrideSshKeyInfo = jFedPreferences.getOverriddenSshKeyInfo();
                SshKeyInfo sshKeyInfo;
                if (overrideSshKeyInfo != null) {
                    LOG.info("ExternalSshTerminal: The preferences are overriding the SSH key used (" + overrideSshKeyInfo.getClass().getName() + ").");
                    sshKeyInfo = overrideSshKeyInfo;
                } else {
                    LOG.info("ExternalSshTerminal: The user's SSH key will be used.");
                    sshKeyInfo = new UserSshKeyInfo(geniUserProvider.getLoggedInGeniUser());
                }
                // Converted to the OpenSSH authorized_keys line format before it is stored.
                String pemPublicKey = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(sshKeyInfo.getPublicKey());
                easyModel.addUserKey(pemPublicKey);
            }

            // Combines the users and keys from the user provider, the model and the slice's
            // request rspec into one list, which is then written as XML.
            List<UserSpec> userSpecs = UserSpecHelper.getMergedUserSpecs(geniUserProvider, easyModel, slice.getRequestRspec().getModelRspec());
            initialXml = userSpecToXml(userSpecs);
        } catch (Exception e) {
            LOG.error("Something went wrong trying to get initialXml for EditSshKeysDialog: " + e.getMessage(), e);
            // The example user and keys are inside an XML comment, so submitting them unchanged
            // is refused as a list without SSH keys.
            initialXml = "<jfed-ssh-keys:user-list xmlns:jfed-ssh-keys=\"http://jfed.zalbera.be/rspec/ext/jfed-ssh-keys/1\">\n" +
                    "    <!-- <jfed-ssh-keys:user-ssh-keys user=\"urn:publicid:IDN+example.com+user+tester\">\n" +
                    "        <jfed-ssh-keys:sshkey>ssh-rsa key1</jfed-ssh-keys:sshkey>\n" +
                    "        <jfed-ssh-keys:sshkey>ssh-rsa-key2</jfed-ssh-keys:sshkey>\n" +
                    "    </jfed-ssh-keys:user-ssh-keys> -->\n" +
                    "</jfed-ssh-keys:user-list>";
        }
        xmlUsersField.setText(initialXml);

        // Binding managed to visible means the hidden button takes no layout space.
        fetchSshKeysButton.managedProperty().bind(fetchSshKeysButton.visibleProperty());
        SfaAuthority userAuthority = this.geniUserProvider.getLoggedInGeniUser().getUserAuthority();
        boolean canRequestProjectMemberSshKeys = false;
        // Only users whose authority URN has this top-level authority, compared without
        // sub-authority, get the fetch button.
        if (userAuthority.getUrn().getEncodedTopLevelAuthority_withoutSubAuth().equals("ch.geni.net")) {
            canRequestProjectMemberSshKeys = true;
        }
        fetchSshKeysButton.setVisible(canRequestProjectMemberSshKeys);
        // The progress bar is visible exactly while the button is disabled, which fetchSshKeys
        // uses as its in-progress state.
        fetchSshKeysProgressBar.visibleProperty().bind(fetchSshKeysButton.disabledProperty());
    }

    public void showDialog() {
        // Checked on every call. With no supporting authority, a warning is shown and the editing
        // dialog is never opened.
        if (!hasSupportingAuthorities()) {
            LOG.debug("No authorities support editing SSH-keys. Showing info message");
            JFDialogs.create()
                    .owner(parentWindow)
                    .message("This experiment doesn't contain any resources that support editing SSH-keys.")
                    .masthead("Editing SSH-keys is unavailable")
                    .showWarning();
            return;
        }

        dialog.show();
    }

    /**
     * Returns null on any parse exception. Callers treat null as unparseable input, distinct from
     * an empty list.
     */
    private List<UserSpec> xmlToUserSpec(String xml) {
        try {
            UserSpecParser userSpecParser = new UserSpecParser(xml);
            return userSpecParser.call();
        } catch (Exception e) {
            LOG.error("ERROR parsing XML RSpec: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns null when writing fails; the exception is only logged.
     */
    private String userSpecToXml(List<UserSpec> userSpecList) {
        try {
            UserSpecWriter userSpecWriter = new UserSpecWriter(userSpecList);
            return userSpecWriter.call();
        } catch (Exception e) {
            LOG.error("ERROR parsing XML RSpec: " + e.getMessage(), e);
        }
        return null;
    }

    public void onEditSshKeysAction(ActionEvent actionEvent) {
        String xmlUserSpecs = xmlUsersField.getText();
        List<UserSpec> userspec = xmlToUserSpec(xmlUserSpecs);
        // Both unparseable text (null) and an empty list are refused. Returning before hide keeps
        // the dialog open with the user's text intact.
        if (userspec == null || userspec.isEmpty()) {
            JFDialogs.create()
                    .owner(this)
                    .message("The provided XML could not be parsed, or doesn't contain any SSH-keys. Please check your input.")
                    .masthead("Cannot update SSH-keys!")
                    .showError();
            return;
        }

        // The dialog closes right after submitting, without waiting for the outcome of the edit.
        experimentController.submitExperimentTaskGenerator(experimentTasksFactory.createEditSshKeysTaskGenerator(
                experimentController, userspec));

        // Setting the result before hide marks the dialog as closed through the edit action rather
        // than through cancel.
        dialog.setResult(editSSHKeysAction);
        dialog.hide();
    }

    public boolean hasSupportingAuthorities() {
        return hasSupportingAuthorities;
    }

    @FXML
    private void fetchSshKeys() {
        // Runs the fetch as an experiment task. Its finish callback merges the keys into the
        // editor only on SUCCESS.
        FetchSliceMemberSshKeysTask fetchSliceMemberSshKeysTask = experimentTasksFactory.createFetchSliceMemberSshKeysTask(experimentController);
        fetchSliceMemberSshKeysTask.addTaskFinishedCallback(status -> {
            // The button is re-enabled for every outcome, which also hides the progress bar. UI
            // updates go through Platform.runLater so they run on the JavaFX thread, whatever
            // thread the callback uses.
            Platform.runLater(() -> fetchSshKeysButton.setDisable(false));
            if (status != TaskStatusIndicator.Status.SUCCESS) {
                LOG.warn("Fetching ssh keys of slice members failed, skipping processing");
                return;
            }
            // getKeys is read when the task finishes successfully; the merge itself runs later on
            // the JavaFX thread.
            Platform.runLater(() -> insertSshKeysIntoEditor(fetchSliceMemberSshKeysTask.getKeys()));
        });

        experimentController.submitExperimentTask(fetchSliceMemberSshKeysTask);
        // Disabled after submitting, which shows the progress bar and blocks a second fetch from
        // the button until the callback re-enables it.
        fetchSshKeysButton.setDisable(true);
    }

    /**
     * Reparses the current editor text, so manual edits made while the fetch ran are kept in the
     * merge.
     */
    private void insertSshKeysIntoEditor(List<UserSpec> newUserSpecs) {
        String xmlUserSpecs = xmlUsersField.getText();
        List<UserSpec> currentUserSpec = xmlToUserSpec(xmlUserSpecs);
        if (currentUserSpec == null) {
            // The editor content could not be parsed; ask the user for confirmation
            // before dropping it.
            Optional<ButtonType> answer = JFDialogs.create()
                    .owner(this)
                    .message("The current XML could not be parsed. Inserting new SSH keys will incur data loss. Do you want to continue?")
                    .masthead("Cannot update SSH-keys!")
                    .buttonTypes(ButtonType.YES, ButtonType.NO)
                    .showWarning();
            // Closing the question without an answer counts as NO.
            if (answer.orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
        }

        // Fetching keys succeeded, inserting content back into the editor
        List<UserSpec> userSpecs = UserSpecHelper.mergeUserSpecs(currentUserSpec, newUserSpecs);
        xmlUsersField.setText(userSpecToXml(userSpecs));
    }
}
