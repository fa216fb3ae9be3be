/*
 * Offers a fixed choice of hours, with 24 as the default. On OK it submits a renew task for the
 * experiment, whose new end lies that many hours after the dialog returns. Cancelling submits
 * nothing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import javafx.scene.control.ChoiceDialog;
import javafx.stage.Window;

/** Asks for how long, from now, the experiment's slice should be kept, and renews it. */
public class RenewSliceDialog {
    /**
     * The choices run from 1 hour up to 168 hours, which is one week.
     */
    private final ChoiceDialog<Integer> dialog = new ChoiceDialog<>(24, Arrays.asList(1, 2, 4, 8, 24, 48, 72, 168));
    private final ExperimentController experimentController;
    private final ExperimentTasksFactory experimentTasksFactory;

    RenewSliceDialog(Window parentWindow, ExperimentController experimentController, ExperimentTasksFactory experimentTasksFactory) {
        this.experimentController = experimentController;
        this.experimentTasksFactory = experimentTasksFactory;
        dialog.initOwner(parentWindow);
        dialog.setTitle("Renew experiment");
        dialog.setHeaderText("Renew slice " + experimentController.getExperiment().getName());
        dialog.setContentText("Hours from now:");
    }

    public void showDialog() {
        dialog.showAndWait().ifPresent(hours -> experimentController.submitExperimentTaskGenerator(
                experimentTasksFactory.createRenewSliceTaskGenerator(experimentController, Instant.now().plus(Duration.ofHours(hours)))));
    }
}
