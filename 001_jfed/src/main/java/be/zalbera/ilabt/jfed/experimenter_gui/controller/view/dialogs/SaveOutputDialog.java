/*
 * Lists the commands of the given nodes in a multi-select list and returns the ones selected when
 * OK is pressed. The constructor builds the list, its selection and the dialog. showDialog then
 * blocks and returns a copy of the selection, or null for anything but OK.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Chooses the commands whose output is saved: the preselection, or all commands of the nodes.
 */
public class SaveOutputDialog {
    private final ListView<ExperimentCommand> commands = new ListView<>();
    private final Dialog<ButtonType> dialog;

    public SaveOutputDialog(Window owner, List<FXRspecNode> nodes, List<ExperimentCommand> preSelection) {
        // Commands are listed node by node, in the order of the given node list.
        for (FXRspecNode n : nodes) commands.getItems().addAll(n.getCommands());
        commands.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A null preselection selects every command. An empty preselection selects none.
        if (preSelection == null) commands.getSelectionModel().selectAll();
        else for (ExperimentCommand c : preSelection) commands.getSelectionModel().select(c);
        commands.setCellFactory(l -> new ListCell<ExperimentCommand>() {
            @Override
            protected void updateItem(ExperimentCommand c, boolean empty) {
                super.updateItem(c, empty);
                // Each cell reads as "[node id] tag: command". Empty cells are cleared so that
                // reused cells show no stale text.
                setText(empty || c == null ? null : "[" + c.getNodeUniqueID() + "] " + c.getTag() + ": " + c.getCommand());
            }
        });
        GridPane grid = new GridPane();
        AddMultipleCommandDialog.rows(grid, "Commands", commands);
        dialog = AddMultipleCommandDialog.dialog(owner, "Save output", grid);
    }

    /** @return the chosen commands, or null when cancelled */
    public List<ExperimentCommand> showDialog() {
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return null;
        // Copies the selection so the returned list is no longer tied to the list view's selection
        // model.
        return new ArrayList<>(commands.getSelectionModel().getSelectedItems());
    }
}
