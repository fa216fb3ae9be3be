/*
 * Builds the ribbon tab that drives an experiment's controller timeline. It loads its own FXML
 * layout with itself as root and controller, and supplies the two shared slice group controllers
 * through a controller factory. Selecting the tab switches the active experiment view to its
 * controller view. A listener on the inherited active-controller property binds the timeline group
 * and the start, pause and stop buttons to the new experiment's controller UI model. Every action
 * handler reaches the timeline controller through the active experiment view, so each one expects
 * a view to be set.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.FastForwardDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.InstantCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonComponentGroup;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class ControlViewerRibbonTab extends SliceRibbonTab {
    private static final String CONTROL_VIEWER_RIBBON_TAB_FXML = "ControlViewerRibbonTab.fxml";

    @FXML private RibbonComponentGroup controllerGroup;
    @FXML private RibbonButton startControllerButton;
    @FXML private RibbonButton pauseControllerButton;
    @FXML private RibbonButton stopControllerButton;
    @FXML private RibbonButton fastForwardControllerButton;

    @FXML private RibbonButton zoomInButton;
    @FXML private RibbonButton zoomOutButton;
    @FXML private RibbonButton resetZoomButton;

    @FXML private RibbonComponentGroup definitionGroup;
    @FXML private RibbonButton addCommandButton;
    @FXML private RibbonButton addBarrierButton;


    public ControlViewerRibbonTab(DialogsFactory dialogsFactory, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(CONTROL_VIEWER_RIBBON_TAB_FXML));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // Each controller class that the loaded FXML asks for gets an instance wired to this tab,
        // so it follows the same active experiment. Any other class aborts loading with an
        // exception.
        fxmlLoader.setControllerFactory(type -> {
            if (type == GenericSliceRibbonComponentGroupController.class) {
                return new GenericSliceRibbonComponentGroupController(this, experimentActionsFactory, experimentTasksFactory, dialogsFactory);
            } else if (type == AdvancedSliceRibbonComponentGroupController.class) {
                return new AdvancedSliceRibbonComponentGroupController(this, dialogsFactory);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + type.getName());
            }
        });

        try {
            // The injected fields stay null until this returns, so every use of them below must
            // come after it.
            fxmlLoader.load();
        } catch (IOException exception) {
            // Wraps the checked exception so that a missing or broken layout makes the constructor
            // fail.
            throw new RuntimeException(exception);
        }

        setOnSelectionChanged(event -> {
            // Acts only on selection, not on deselection, and skips the switch when the controller
            // view is already showing.
            if (isSelected() && !getActiveExperimentViewController().isControllerVisible()) {
                getActiveExperimentViewController().switchToExperimentController();
            }
        });

        activeExperimentViewControllerProperty().addListener((observable, oldValue, newValue) -> {
            // Unbinds for any previous controller, even one that had no experiment controller and
            // so was never bound. Unbinding an unbound property does nothing.
            if (oldValue != null) {
                controllerGroup.disableProperty().unbind();
                startControllerButton.disableProperty().unbind();
                pauseControllerButton.disableProperty().unbind();
                stopControllerButton.disableProperty().unbind();
            }

            // An experiment view without an experiment controller leaves the group and buttons
            // unbound, so they keep whatever disable state they had.
            if (newValue != null && newValue.getExperimentController() != null) {
                // The whole group is disabled while the controller UI reports itself offline.
                controllerGroup.disableProperty().bind(Bindings.not(newValue.getControllerUi().onlineProperty()));

                // Start is disabled while started, pause while stopped, and stop while elapsed
                // time equals zero. For example, a timeline with 0 elapsed has its stop button
                // disabled.
                startControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().startedProperty());
                pauseControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().stoppedProperty());
                stopControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().elapsedTimeProperty().isEqualTo(0L));
            }
        });

        // Make barrier icon vertical
        addBarrierButton.getGraphic().setRotate(90.0);
    }

    @SuppressWarnings("unused")
    @FXML
    public void onZoomInAction() {
        // The zoom handlers forward straight to the timeline controller and keep no state of their
        // own.
        getActiveExperimentViewController().getControllerUi().getController().zoomIn();
    }

    @SuppressWarnings("unused")
    @FXML
    public void onZoomOutAction() {
        getActiveExperimentViewController().getControllerUi().getController().zoomOut();
    }

    @SuppressWarnings("unused")
    @FXML
    public void onResetZoomAction() {
        getActiveExperimentViewController().getControllerUi().getController().resetZoom();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onAddCommandAction() {
        // The command dialog is owned by the button's window and is offered the nodes of the
        // controller UI's model RSpec.
        AddMultipleCommandDialog.showSimpleAddDialog(
                addCommandButton.getScene().getWindow(),
                getActiveExperimentViewController().getControllerUi().getController(),
                getActiveExperimentViewController().getControllerUi().getModelRspec().getNodes());
    }

    @SuppressWarnings("unused")
    @FXML
    private void onAddBarrierAction() {
        // Adds a barrier segment directly, with no dialog, unlike adding a command.
        getActiveExperimentViewController().getControllerUi().getController().addBarrierSegment();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onStartControllerAction() {
        getActiveExperimentViewController().getControllerUi().getController().startTime();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onPauseControllerAction() {
        // Pause only halts time. Unlike stop, it does not rewind.
        getActiveExperimentViewController().getControllerUi().getController().stopTime();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onStopControllerAction() {
        // Stop is a pause followed by a rewind, in that order.
        getActiveExperimentViewController().getControllerUi().getController().stopTime();
        getActiveExperimentViewController().getControllerUi().getController().rewindTime();
    }

    @SuppressWarnings("unused")
    @FXML
    private void onFastForwardControllerAction() {
        // The dialog receives the current elapsed time wrapped in a Timestamp.
        FastForwardDialog.showSimpleFastForwardDialog(
                getActiveExperimentViewController().getControllerUi().getController(),
                new Timestamp(getActiveExperimentViewController().getControllerUi().getModel().getElapsedTime()));
    }

    @SuppressWarnings("unused")
    @FXML
    private void onInstantCommandAction() {
        // Uses the same timeline controller and node list as the add-command dialog, but passes no
        // owner window.
        InstantCommandDialog.showSimpleInstantCommandDialog(
                getActiveExperimentViewController().getControllerUi().getController(),
                getActiveExperimentViewController().getControllerUi().getModelRspec().getNodes());
    }

    @SuppressWarnings("unused")
    @FXML
    private void onSaveExperimentResultsAction() {
        getActiveExperimentViewController().getControllerUi().getController().saveOutput();
    }
}
