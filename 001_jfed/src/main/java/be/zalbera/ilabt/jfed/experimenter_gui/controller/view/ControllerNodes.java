/*
 * Lays out one horizontal ControllerNode line with a client-id label per node of a single barrier
 * segment, and routes the timeline's update events to those lines. It remembers which line each
 * command is drawn on, so moving, updating or deleting a command reaches the right line; CLEAR
 * empties everything so the lines can be rebuilt from scratch.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/**
 * The node lines of one barrier segment, one row per node below the time axis. Command events of
 * this segment go to the line of the command's node.
 */
public class ControllerNodes extends Pane implements IControllerComponent {
    /**
     * Rows are spaced 35 px apart below the tick marks: the first node sits at TICKMARK_HEIGHT +
     * 35, the second at TICKMARK_HEIGHT + 70.
     */
    private static final double ROW_HEIGHT = 35.0;
    private final ControllerModel model;
    private final ControllerController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final ControllerBarrierSegment segmentParent;
    /**
     * Insertion order, so rows follow the order in which ADD_NODE events arrived.
     */
    private final Map<String, ControllerNode> nodes = new LinkedHashMap<>();
    /**
     * Which node line each command is currently drawn on, by node unique id.
     */
    private final Map<ExperimentCommand, String> commandNodes = new HashMap<>();

    public ControllerNodes(ControllerModel model, ControllerController controller, ExperimentBarrierSegment barrierSegment, ControllerBarrierSegment segmentParent) {
        this.model = model;
        this.controller = controller;
        this.barrierSegment = barrierSegment;
        this.segmentParent = segmentParent;
        // Clicks on empty parts of this pane fall through to whatever lies beneath it.
        setPickOnBounds(false);
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if (event == UpdateEvent.ADD_NODE) {
            FXRspecNode n = (FXRspecNode) data;
            // A node already shown is ignored, so replaying ADD_NODE does not add a second row.
            if (nodes.containsKey(n.getUniqueId())) return;
            double y = ControllerBase.TICKMARK_HEIGHT + ROW_HEIGHT * (nodes.size() + 1);
            ControllerNode node = model.getControllerNodeFactory().create(n.getUniqueId(), model, controller, barrierSegment, segmentParent);
            node.setStartX(0);
            // The line's end follows the pane's width, so it spans the whole pane as it resizes;
            // the label sits 4 px in and 6 px above it.
            node.getNodeLine().endXProperty().bind(widthProperty());
            node.setStartY(y);
            node.setEndY(y);
            Text label = new Text(4, y - 6, n.getClientId());
            label.getStyleClass().add("timelineLabel");
            label.setMouseTransparent(true);
            getChildren().addAll(label, node);
            nodes.put(n.getUniqueId(), node);
        } else if (event == UpdateEvent.ADD_COMMAND || event == UpdateEvent.UPDATE_COMMAND) {
            ExperimentCommand c = (ExperimentCommand) data;
            // Commands of other barrier segments are ignored. A command already drawn is first
            // removed from its old line, so an update that changes its node moves it; a command
            // whose node has no line here is neither drawn nor remembered.
            if (c.getBarrierSegmentOrderNumber() != barrierSegment.getOrderNumber()) return;
            String old = commandNodes.remove(c);
            if (old != null) nodes.get(old).update(UpdateEvent.DELETE_COMMAND, c);
            ControllerNode node = nodes.get(c.getNodeUniqueID());
            if (node != null) {
                node.update(UpdateEvent.ADD_COMMAND, c);
                commandNodes.put(c, c.getNodeUniqueID());
            }
        } else if (event == UpdateEvent.CLEAR) {
            // Lines get CLEAR first so they detach their own command markers; with the maps
            // emptied, the next ADD_NODE starts at the first row again.
            for (ControllerNode node : nodes.values()) node.update(event, data);
            getChildren().clear();
            nodes.clear();
            commandNodes.clear();
        } else if (event == UpdateEvent.DELETE_COMMAND) {
            String old = commandNodes.remove(data);
            if (old != null) nodes.get(old).update(UpdateEvent.DELETE_COMMAND, data);
        } else {
            for (ControllerNode node : nodes.values()) node.update(event, data);
        }
    }
}
