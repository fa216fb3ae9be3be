/*
 * Asks the user to confirm with yes or no. Only on yes does it build a reboot task generator with
 * the tasks factory and submit it to the experiment controller. Answering no or closing the
 * confirmation submits nothing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/** Asks to confirm, then restarts the experiment's nodes and tests them again. */
public class RebootDialog {
    private final Window parentWindow;
    private final ExperimentController experimentController;
    private final ExperimentTasksFactory experimentTasksFactory;

    RebootDialog(Window parentWindow, ExperimentController experimentController, ExperimentTasksFactory experimentTasksFactory, JFedGuiPreferences jFedPreferences,
                 AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory) {
        this.parentWindow = parentWindow;
        this.experimentController = experimentController;
        this.experimentTasksFactory = experimentTasksFactory;
    }

    public void showDialog() {
        // The filter turns any answer other than YES, including a closed dialog, into an empty
        // Optional, so isPresent is true only for YES.
        if (JFDialogs.create().owner(parentWindow).title("Restart nodes").masthead("Restart nodes")
                .message("Restart all nodes of experiment " + experimentController.getExperiment().getName() + "?")
                .buttonTypes(ButtonType.YES, ButtonType.NO).showConfirm().filter(r -> r == ButtonType.YES).isPresent()) {
            experimentController.submitExperimentTaskGenerator(experimentTasksFactory.createRebootTaskGenerator(experimentController));
        }
    }
}
