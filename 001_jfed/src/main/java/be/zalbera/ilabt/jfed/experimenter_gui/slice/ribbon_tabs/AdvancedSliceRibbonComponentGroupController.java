/*
 * Ties the restart, SSH-key editing and share buttons of a slice ribbon group to the experiment
 * view that the owning tab currently shows, and opens the matching dialog for each. The
 * constructor subscribes to the tab's active-controller property. On each change it drops the
 * bindings to the previous experiment and binds to the new one, so a button is disabled while that
 * experiment's manifest is missing or while the demo preference is on. Each handler passes the
 * button's window and the active experiment controller to the dialogs factory.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentBindings;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedSliceRibbonComponentGroupController {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedSliceRibbonComponentGroupController.class);

    private final SliceRibbonTab sliceRibbonTab;
    private final DialogsFactory dialogsFactory;

    @FXML private RibbonButton restartExperimentButton;
    @FXML private RibbonButton editSshKeysExperimentButton;
    @FXML private RibbonButton shareSliceButton;
    /**
     * Read from the preferences once, when this controller is built, so a later preference change
     * does not reach the buttons.
     */
    private final BooleanProperty isDemo  = new SimpleBooleanProperty(new JFedGuiPreferences().getBoolean(GuiPreferenceKey.PREF_IS_DEMO,false));

    public AdvancedSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, DialogsFactory dialogsFactory) {
        this.sliceRibbonTab = sliceRibbonTab;
        this.dialogsFactory = dialogsFactory;

        // The listener uses the FXML-injected buttons, so the tab's active controller must not
        // change before loading has injected them.
        sliceRibbonTab.activeExperimentViewControllerProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                // Releases the bindings to the previous experiment so that its manifest state no
                // longer drives these buttons.
                restartExperimentButton.disableProperty().unbind();
                editSshKeysExperimentButton.disableProperty().unbind();
                shareSliceButton.disableProperty().unbind();
            }

            if (newValue != null) {
                // One fresh binding per switch, shared by all three buttons and each OR-ed with
                // the demo flag. For example, with the manifest present and demo off, all three
                // are enabled.
                BooleanProperty manifestNotAvailable = ExperimentBindings.createManifestNotAvailableBinding(newValue.getExperiment());

                restartExperimentButton.disableProperty().bind(Bindings.or(manifestNotAvailable,isDemo));
                editSshKeysExperimentButton.disableProperty().bind(Bindings.or(manifestNotAvailable,isDemo));
                shareSliceButton.disableProperty().bind(Bindings.or(manifestNotAvailable,isDemo));
            }
        });
    }

    @SuppressWarnings("unused")
    @FXML
    private void onRebootExperimentAction() {
        // Expects an active experiment view controller to be set when the button is pressed.
        dialogsFactory.showRebootDialog(
                restartExperimentButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }

    @SuppressWarnings("unused")
    @FXML
    private void onEditSshKeysExperimentAction() {
        dialogsFactory.showEditSshKeysDialog(
                editSshKeysExperimentButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }

    @SuppressWarnings("unused")
    @FXML
    private void onShareSliceAction() {
        dialogsFactory.showShareSliceDialog(
                shareSliceButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }
}
