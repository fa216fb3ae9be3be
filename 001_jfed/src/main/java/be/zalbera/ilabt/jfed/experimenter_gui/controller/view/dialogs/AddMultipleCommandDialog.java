/*
 * Builds one shared Form of tag, command, start, duration, barrier segment and node list, shows it
 * modally and turns OK into controller calls: one addCommand per selected node when adding, one
 * updateCommand with a new ExperimentCommand when editing. The OK button stays disabled until the
 * command text is non-empty, both times parse as non-negative seconds, a segment is chosen and at
 * least one node is selected, so the handlers can rely on those values.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Adds one command to one or more nodes of a barrier segment, or edits a command. Times are given
 * in seconds.
 */
public class AddMultipleCommandDialog {

    /**
     * Defaults to the first barrier segment, or none when there is no segment, and to a start of
     * 0.
     */
    public static void showSimpleAddDialog(Window owner, ControllerController controller, List<FXRspecNode> nodes) {
        List<ExperimentBarrierSegment> segments = controller.getModel().getCommandModelRspec().getBarrierSegments();
        showSimpleAddDialog(owner, controller, nodes, null, segments.isEmpty() ? null : segments.get(0), new Timestamp(0));
    }

    public static void showSimpleAddDialog(Window owner, ControllerController controller, List<FXRspecNode> nodes,
                                           FXRspecNode node, ExperimentBarrierSegment segment, Timestamp start) {
        // New commands are tagged "Command " plus the model's next command number and start with a
        // duration of 0.
        Form f = new Form(owner, "Add command", controller, nodes, segment, "Command " + controller.getModel().nextCommandNumber(), "", start, new Timestamp(0));
        // Only adding allows several nodes: the same command, times and segment are added once per
        // selected node.
        f.nodes.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (node != null) f.nodes.getSelectionModel().select(node);
        // A dialog closed without a button result counts as Cancel.
        if (f.dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            for (FXRspecNode n : f.nodes.getSelectionModel().getSelectedItems())
                controller.addCommand(f.tag.getText(), n.getUniqueId(), f.segment.getValue().getOrderNumber(),
                        seconds(f.start), seconds(f.duration), f.command.getText());
        }
    }

    /** Edits the tag, command, starting time, duration and node of a command. */
    public static void showEditDialog(Window owner, ControllerController controller, List<FXRspecNode> nodes, ExperimentCommand c) {
        // The segment cannot change when editing: the replacement keeps the old segment order
        // number, so the combo box only shows it.
        ExperimentBarrierSegment segment = controller.getModel().getCommandModelRspec().getBarrierSegmentById(c.getBarrierSegmentOrderNumber());
        Form f = new Form(owner, "Edit command", controller, nodes, segment, c.getTag(), c.getCommand(), c.getStartingTime(), c.getDuration());
        f.segment.setDisable(true);
        // The list keeps single selection, and the command's current node is preselected by unique
        // id.
        for (FXRspecNode n : nodes)
            if (n.getUniqueId().equals(c.getNodeUniqueID())) f.nodes.getSelectionModel().select(n);
        if (f.dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // The edited command is replaced by a new ExperimentCommand; this constructor takes
            // the command text before the start and duration.
            controller.updateCommand(c, new ExperimentCommand(f.tag.getText(), f.nodes.getSelectionModel().getSelectedItem().getUniqueId(),
                    c.getBarrierSegmentOrderNumber(), f.command.getText(), seconds(f.start), seconds(f.duration)));
        }
    }

    /** The seconds in the field as a Timestamp, or null when the text is not a number of 0 or more. */
    static Timestamp seconds(TextField field) {
        try {
            double s = Double.parseDouble(field.getText().trim());
            // Example: "1.5" gives a Timestamp of 1500 ms, while "-1" and "abc" give null; an
            // empty field also fails to parse and gives null.
            return s < 0 ? null : new Timestamp(s * 1000);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Cells show each node's client id; empty or reused cells are cleared so they do not keep an
     * old name.
     */
    static ListView<FXRspecNode> nodeList(List<FXRspecNode> nodes) {
        ListView<FXRspecNode> list = new ListView<>();
        list.getItems().setAll(nodes);
        list.setPrefHeight(120);
        list.setCellFactory(l -> new ListCell<FXRspecNode>() {
            @Override
            protected void updateItem(FXRspecNode item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getClientId());
            }
        });
        return list;
    }

    /**
     * Title and header both show the title; OK and Cancel are the only buttons.
     */
    static Dialog<ButtonType> dialog(Window owner, String title, GridPane grid) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(title);
        grid.setHgap(8);
        grid.setVgap(8);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        return dialog;
    }

    /**
     * Arguments alternate label text and control, and pair k goes into row k, so the form's six
     * pairs fill rows 0 to 5; even positions must be Strings and the count must be even.
     */
    static void rows(GridPane grid, Object... labelsAndNodes) {
        for (int i = 0; i < labelsAndNodes.length; i += 2)
            grid.addRow(i / 2, new Label((String) labelsAndNodes[i]), (Node) labelsAndNodes[i + 1]);
    }

    private static class Form {
        final TextField tag = new TextField();
        final TextArea command = new TextArea();
        final TextField start = new TextField();
        final TextField duration = new TextField();
        final ComboBox<ExperimentBarrierSegment> segment = new ComboBox<>();
        final ListView<FXRspecNode> nodes;
        final Dialog<ButtonType> dialog;

        Form(Window owner, String title, ControllerController controller, List<FXRspecNode> nodeList,
             ExperimentBarrierSegment seg, String tagText, String commandText, Timestamp startTime, Timestamp durationTime) {
            tag.setText(tagText);
            command.setText(commandText);
            command.setPrefRowCount(3);
            // Milliseconds become seconds for display, for example 2500 ms shows as "2.5" and 0 as
            // "0.0".
            start.setText(String.valueOf(startTime.toMillis() / 1000.0));
            duration.setText(String.valueOf(durationTime.toMillis() / 1000.0));
            // The combo box offers every segment of the command RSpec and starts at seg, which may
            // be null.
            segment.getItems().setAll(controller.getModel().getCommandModelRspec().getBarrierSegments());
            segment.setValue(seg);
            nodes = nodeList(nodeList);
            GridPane grid = new GridPane();
            rows(grid, "Tag", tag, "Command", command, "Start (s)", start, "Duration (s, 0 = until done)", duration,
                    "Barrier segment", segment, "Nodes", nodes);
            dialog = dialog(owner, title, grid);
            // Rechecked whenever the command text, either time field, the chosen segment or the
            // node selection changes; the tag is not checked and may stay empty.
            dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                    () -> command.getText().trim().isEmpty() || seconds(start) == null || seconds(duration) == null
                            || segment.getValue() == null || nodes.getSelectionModel().getSelectedItems().isEmpty(),
                    command.textProperty(), start.textProperty(), duration.textProperty(), segment.valueProperty(),
                    nodes.getSelectionModel().getSelectedItems()));
        }
    }
}
