/*
 * Draws one experiment command as a small circle inside its node line and keeps its style class in
 * step with the command's started, finished and skipped state. The controller view drives it
 * through update(): a zoom change moves it along the time axis, a rewind refreshes its style and
 * CLEAR detaches it from both the command and the node. Edit, delete and output actions from its
 * menu go to the ControllerController.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.shape.Circle;

/**
 * The marker of one command on its node line, coloured by the command's state. A right click offers
 * edit, delete, show output and save output; a double click shows the output.
 */
public class ControllerNodeCommand extends Circle implements IControllerComponent {
    private final int id;
    private final ControllerNode node;
    private final ExperimentCommand command;
    /**
     * Kept as a field so CLEAR can remove the very listener that was added to both properties.
     */
    private final InvalidationListener stateListener = o -> updateState();

    public ControllerNodeCommand(int id, ControllerModel model, ControllerController controller, ControllerNode node, ControllerBarrierSegment segment) {
        // Radius 7; the marker adds itself to the node's children here and removes itself again on
        // CLEAR.
        super(7);
        this.id = id;
        this.node = node;
        this.command = model.getCommand(id);
        getStyleClass().add("command");
        node.getChildren().add(this);

        Tooltip tooltip = new Tooltip();
        tooltip.getStyleClass().add("tooltip");
        Tooltip.install(this, tooltip);
        // The text is rebuilt on each mouse entry, so it shows the tag, starting time and command
        // as they are then, for example after an edit.
        setOnMouseEntered(e -> tooltip.setText(command.getTag() + " @ " + command.getStartingTime() + "\n" + command.getCommand()));

        MenuItem edit = new MenuItem("Edit command");
        edit.setOnAction(e -> AddMultipleCommandDialog.showEditDialog(getScene().getWindow(), controller, model.getNodes(), command));
        MenuItem delete = new MenuItem("Delete command");
        delete.setOnAction(e -> controller.deleteCommand(command));
        // Deleting is possible only until the command has started.
        delete.disableProperty().bind(command.startedProperty());
        MenuItem output = new MenuItem("Show output");
        output.setOnAction(e -> controller.showCommandOutput(command));
        MenuItem save = new MenuItem("Save output");
        save.setOnAction(e -> controller.saveOutput(List.of(command)));
        ContextMenu menu = new ContextMenu(edit, delete, output, save);
        // A right click opens the menu and a double click with any other button shows the output;
        // the event is consumed so handlers further up do not also react.
        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.SECONDARY) menu.show(this, e.getScreenX(), e.getScreenY());
            else if (e.getClickCount() == 2) controller.showCommandOutput(command);
            e.consume();
        });

        command.startedProperty().addListener(stateListener);
        command.finishedProperty().addListener(stateListener);
        updateState();
    }

    private void updateState() {
        // Clearing all three first leaves at most one state class; skipped wins over finished,
        // finished over started, and a command in none of these states keeps only the base
        // "command" class.
        getStyleClass().removeAll("commandRunning", "commandFinished", "commandSkipped");
        if (command.isSkipped()) getStyleClass().add("commandSkipped");
        else if (command.isFinished()) getStyleClass().add("commandFinished");
        else if (command.isStarted()) getStyleClass().add("commandRunning");
    }

    public int getID() {
        return id;
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        // The x position comes from the starting time in milliseconds through the shared
        // translator; events other than these three are ignored.
        if (event == UpdateEvent.UPDATE_ZOOM) {
            setCenterX(TimeCoordinateTranslator.getInstance().translateTimeToWidth(command.getStartingTime().toMillis()));
        } else if (event == UpdateEvent.REWIND_TIME) {
            updateState();
        } else if (event == UpdateEvent.CLEAR) {
            command.startedProperty().removeListener(stateListener);
            command.finishedProperty().removeListener(stateListener);
            node.getChildren().remove(this);
        }
    }
}
