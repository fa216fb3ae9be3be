/*
 * Wires a ControllerModel and ControllerController to this view, then builds the timeline from the
 * model's barrier segments and shows a status line and an output area below it. Messages and
 * command output are handled in update() itself, every other event goes on to the timeline. When
 * the node-info RSpec changes, the timeline is cleared and refilled with node lines and then with
 * every command.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommandOutput;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The experiment controller view: the timeline of barrier segments, a status line and the output
 * of commands. It is the view of its ControllerController.
 */
public class ControllerUI extends BorderPane implements IControllerComponent {
    private final ControllerModel model;
    private final ControllerController controller;
    private final ControllerTimeline timeline;
    private final TextArea output = new TextArea();
    private final BooleanBinding online;

    public ControllerUI(ControllerModel model, ControllerController controller) {
        this.model = model;
        this.controller = controller;
        // The controller gets its model and view first; update() forwards to timeline, so timeline
        // must be assigned before anything can call it.
        controller.setModel(model);
        controller.setView(this);
        timeline = new ControllerTimeline(model, controller);
        Label status = new Label();
        status.textProperty().bind(timeline.statusProperty());
        output.setEditable(false);
        output.setPrefRowCount(8);
        setCenter(timeline);
        setBottom(new VBox(status, output));
        // True only while the editor is in online mode and the model reports at least one
        // connectable node.
        online = Bindings.and(model.editorModeProperty().isEqualTo(ControllerModel.CommandEditorMode.ONLINE_EDITOR), model.anyConnectableProperty());

        // Iterates a copy, so the loop is unaffected if the segment list changes while segments
        // are added.
        for (ExperimentBarrierSegment b : new ArrayList<>(model.getCommandModelRspec().getBarrierSegments()))
            timeline.update(UpdateEvent.ADD_BARRIER, b);
        // A command RSpec without segments gets one, so there is a segment to put commands in.
        if (model.getCommandModelRspec().getBarrierSegments().isEmpty())
            controller.addBarrierSegment();
        // When the node info changes (the slice's manifest arrives), the node lines are built anew from it.
        model.nodeInfoModelRspecProperty().addListener((o, oldRspec, newRspec) -> {
            // Order matters: node lines must exist before commands arrive, since a command whose
            // node has no line is not drawn.
            timeline.update(UpdateEvent.CLEAR, null);
            for (FXRspecNode n : model.getNodes()) timeline.update(UpdateEvent.ADD_NODE, n);
            if (model.getCommandModelRspec() != null)
                for (FXRspecNode n : model.getCommandModelRspec().getNodes())
                    for (ExperimentCommand c : n.getCommands()) timeline.update(UpdateEvent.ADD_COMMAND, c);
        });
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if (event == UpdateEvent.GENERAL_MESSAGE) {
            timeline.setStatus((String) data);
        } else if (event == UpdateEvent.SHOW_COMMAND_OUTPUT) {
            output.setText(outputText(List.of((ExperimentCommand) data)));
        } else if (event == UpdateEvent.SHOW_NODE_OUTPUT) {
            // The node is looked up again by unique id in the command RSpec, and the outputs of
            // all its commands are shown.
            output.setText(outputText(model.getCommandModelRspec().getNodeByUniqueId(((FXRspecNode) data).getUniqueId()).getCommands()));
        } else if (event == UpdateEvent.INSTANT_COMMAND) {
            ExperimentCommand c = (ExperimentCommand) data;
            // The command is echoed at once, for example "$ ls   [node-id]"; its output follows
            // when finished changes.
            output.appendText("$ " + c.getCommand() + "   [" + c.getNodeUniqueID() + "]\n");
            c.finishedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Boolean> o, Boolean oldValue, Boolean newValue) {
                    // The listener removes itself on its first call, so the output is appended
                    // only once.
                    c.finishedProperty().removeListener(this);
                    output.appendText(outputText(List.of(c)));
                }
            });
        } else {
            timeline.update(event, data);
        }
    }

    private static String outputText(List<ExperimentCommand> commands) {
        StringBuilder sb = new StringBuilder();
        for (ExperimentCommand c : commands)
            synchronized (c.getOutputCollection()) {
                for (ExperimentCommandOutput o : c.getOutputCollection()) sb.append(o).append('\n');
            }
        return sb.toString();
    }

    public ControllerController getController() {
        return controller;
    }

    public ControllerModel getModel() {
        return model;
    }

    public FXModelRspec getModelRspec() {
        return model.getCommandModelRspec();
    }

    public BooleanBinding onlineProperty() {
        return online;
    }
}
