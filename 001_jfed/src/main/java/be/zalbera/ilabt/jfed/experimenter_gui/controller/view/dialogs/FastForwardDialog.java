/*
 * Shows a modal dialog that chooses a barrier segment and a time in seconds, then passes the time
 * in milliseconds and the segment to the controller's setElapsedTime. The segment list is filled
 * from the model's barrier segments, and the time field starts at the current elapsed time. OK
 * stays disabled until a segment is chosen and the time text parses.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Moves the elapsed time to a time (in seconds) within a barrier segment; the commands before it are skipped.
 */
public class FastForwardDialog {

    public static void showSimpleFastForwardDialog(ControllerController controller, Timestamp elapsed) {
        ComboBox<ExperimentBarrierSegment> segment = new ComboBox<>();
        segment.getItems().setAll(controller.getModel().getCommandModelRspec().getBarrierSegments());
        // Preselects the first segment that is not completed, because the null check stops any
        // later one from replacing it. If every segment is completed, nothing is selected and OK
        // starts disabled.
        for (ExperimentBarrierSegment b : segment.getItems())
            if (segment.getValue() == null && !b.isCompleted()) segment.setValue(b);
        // Example: an elapsed time of 90500 ms shows as 90.5.
        TextField time = new TextField(String.valueOf(elapsed.toMillis() / 1000.0));
        GridPane grid = new GridPane();
        AddMultipleCommandDialog.rows(grid, "Barrier segment", segment, "Time (s)", time);
        Dialog<ButtonType> dialog = AddMultipleCommandDialog.dialog(controller.getView().getScene().getWindow(), "Fast forward", grid);
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> segment.getValue() == null || AddMultipleCommandDialog.seconds(time) == null, segment.valueProperty(), time.textProperty()));
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
            controller.setElapsedTime(AddMultipleCommandDialog.seconds(time).toMillis(), segment.getValue());
    }
}
