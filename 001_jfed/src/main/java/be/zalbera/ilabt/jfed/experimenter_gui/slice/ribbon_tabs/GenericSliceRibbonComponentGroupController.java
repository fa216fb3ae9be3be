/*
 * Drives the update, renew and stop buttons that slice ribbon tabs share. On each change of the
 * owning tab's active experiment view, it unbinds the buttons from the old experiment and binds
 * them to the new one's slice and deletion state plus the demo preference. Update submits an
 * update task to the active experiment controller, and stop runs a stop action built for the
 * button's window. Renew opens the renew dialog, or shows an error instead for a slice whose
 * expiration has passed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;

public class GenericSliceRibbonComponentGroupController {
    private final SliceRibbonTab sliceRibbonTab;

    @FXML private RibbonButton updateExperimentButton;
    @FXML private RibbonButton renewSliceButton;
    @FXML private RibbonButton stopExperimentButton;
    private final ExperimentActionsFactory experimentActionsFactory;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final DialogsFactory dialogsFactory;

    /**
     * Fixed from the preferences at construction. When it is true, renew and stop stay disabled
     * for the life of this controller, while update ignores it.
     */
    private final BooleanProperty isDemo  = new SimpleBooleanProperty(new JFedGuiPreferences().getBoolean(GuiPreferenceKey.PREF_IS_DEMO,false));

    public GenericSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory, DialogsFactory dialogsFactory) {
        this.sliceRibbonTab = sliceRibbonTab;
        this.experimentActionsFactory = experimentActionsFactory;
        this.experimentTasksFactory = experimentTasksFactory;
        this.dialogsFactory = dialogsFactory;

        // The listener uses the FXML-injected buttons, so the tab's active controller must not
        // change before loading has injected them.
        sliceRibbonTab.activeExperimentViewControllerProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                updateExperimentButton.disableProperty().unbind();
                renewSliceButton.disableProperty().unbind();
                stopExperimentButton.disableProperty().unbind();
            }

            if (newValue != null) {
                // Update needs only a slice. A deletion in progress or demo mode does not disable
                // it.
                updateExperimentButton.disableProperty().bind(newValue.getExperiment().sliceProperty().isNull());
                // Disabled if any of three conditions holds: there is no slice, the slice is being
                // deleted, or demo mode is on. For example, a slice that is present but deleting
                // keeps renew off.
                renewSliceButton.disableProperty().bind(
                        Bindings.or(Bindings.or(newValue.getExperiment().sliceProperty().isNull(), newValue.getExperiment().deletingProperty()),isDemo));
                stopExperimentButton.disableProperty().bind(
                        Bindings.or(Bindings.or(newValue.getExperiment().sliceProperty().isNull(), newValue.getExperiment().deletingProperty()),isDemo));
            }
        });
    }

    @SuppressWarnings("unused")
    @FXML
    public void onUpdateExperimentAction() {
        // The task is built for the same active experiment whose controller runs it.
        sliceRibbonTab.getActiveExperimentViewController().getExperimentController().submitExperimentTask(
                experimentTasksFactory.createUpdateExperimentTask(sliceRibbonTab.getActiveExperimentViewController().getExperiment()));
    }

    @SuppressWarnings("unused")
    @FXML
    public void onStopExperimentAction() {
        // A new action is built on each click and run at once.
        experimentActionsFactory.createStopExperimentAction(
                stopExperimentButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController())
                .run();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onRenewSliceAction() {
        // The slice is not null-checked here, because the renew button's binding keeps it disabled
        // while the experiment has no slice.
        Slice slice = sliceRibbonTab.getActiveExperimentViewController().getExperiment().getSlice();

        Instant sliceExpirationTime = slice.getExpirationDate();
        // An expiration exactly equal to now is not before now, so it still opens the renew
        // dialog. The error message shows the expiration in the system default time zone.
        if (sliceExpirationTime.isBefore(Instant.now())) {
            // Slice is expired, so it can no longer be renewed.

            JFDialogs.create()
                    .owner(renewSliceButton.getScene().getWindow())
                    .message(String.format("The slice %s has expired on %s. It can therefore not be renewed again.",
                            slice.getName(),
                            DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(LocalDateTime.ofInstant(sliceExpirationTime, ZoneId.systemDefault()))))
                    .masthead("Slice has expired")
                    .title("Slice has expired")
                    .showError();
        } else {
            dialogsFactory.showRenewSliceDialog(renewSliceButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
        }
    }

}
