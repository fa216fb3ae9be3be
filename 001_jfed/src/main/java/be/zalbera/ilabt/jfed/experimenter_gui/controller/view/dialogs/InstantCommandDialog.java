/*
 * Asks for a tag, a command and a set of nodes, then passes the tag, the command text and the
 * unique IDs of the selected nodes to the controller's instantCommand. The tag defaults to a
 * numbered name taken from the model, and every node starts selected. Cancelling or closing the
 * dialog sends nothing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Runs a command at once on the chosen nodes; its output is shown in the controller view.
 */
public class InstantCommandDialog {

    public static void showSimpleInstantCommandDialog(ControllerController controller, List<FXRspecNode> nodes) {
        TextField tag = new TextField("Instant command " + controller.getModel().nextInstantCommandNumber());
        TextField command = new TextField();
        ListView<FXRspecNode> nodeList = AddMultipleCommandDialog.nodeList(nodes);
        nodeList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        nodeList.getSelectionModel().selectAll();
        GridPane grid = new GridPane();
        AddMultipleCommandDialog.rows(grid, "Tag", tag, "Command", command, "Nodes", nodeList);
        Dialog<ButtonType> dialog = AddMultipleCommandDialog.dialog(controller.getView().getScene().getWindow(), "Instant command", grid);
        // OK is disabled while the command is blank after trimming or no node is selected. The
        // selected-items list is a dependency, so every change in the selection makes the binding
        // check again.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> command.getText().trim().isEmpty() || nodeList.getSelectionModel().getSelectedItems().isEmpty(),
                command.textProperty(), nodeList.getSelectionModel().getSelectedItems()));
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // Nodes are passed on by unique ID rather than as node objects.
            List<String> ids = new ArrayList<>();
            for (FXRspecNode n : nodeList.getSelectionModel().getSelectedItems()) ids.add(n.getUniqueId());
            // The command text goes out as typed: the trim only decides whether OK is enabled.
            controller.instantCommand(tag.getText(), command.getText(), ids);
        }
    }
}
