/*
 * Shows a horizontally scrolling row of barrier segments, each followed by its barrier, and keeps
 * that row in step with model events. update adds or removes a segment/barrier pair on ADD_BARRIER
 * and DELETE_BARRIER, keyed by the ExperimentBarrierSegment, then passes every event on to all
 * child components. Mouse-wheel events zoom through the controller. The default segment width is
 * recomputed whenever the pane resizes or the set of segments changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

public class ControllerTimeline extends ScrollPane implements IControllerComponent{

    private final ControllerModel model;
    private final ControllerController controller;
    private final List<IControllerComponent> components;

    /**
     * Each key is in both maps, and its two views are in components, or it is in none of them.
     */
    private final Map<ExperimentBarrierSegment, ControllerBarrierSegment> segments = new HashMap<>();
    private final Map<ExperimentBarrierSegment, ControllerBarrier> barriers = new HashMap<>();

    private final HBox root;

    private final StringProperty statusProperty = new SimpleStringProperty();

    public ControllerTimeline(ControllerModel model, ControllerController controller) {
        this.model = model;
        this.controller = controller;
        components = new ArrayList<>();

        this.getStylesheets().add(ControllerTimeline.class.getResource("Controller.css").toExternalForm());
        this.setStyle("-fx-focus-color: transparent;");
        this.setHbarPolicy(ScrollBarPolicy.ALWAYS);
        root = new HBox();
        root.setStyle("-fx-padding: 0px;");
        this.setContent(root);
        this.setFitToHeight(true);

        // The sign of the wheel delta picks the zoom direction, and a zero delta does nothing.
        this.setOnScroll(t -> {
            if (t.getDeltaY() < 0) {
                controller.zoomOut();
            } else if (t.getDeltaY() > 0) {
                controller.zoomIn();
            }
        });
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        for (ControllerBarrierSegment b : segments.values()) {
            // Subtracts the same 2 and 10 that the width calculation below takes off.
            b.resize(width, height - 2 - 10);
        }
        updateSegmentsDefaultWidth();
    }

    public void setStatus(String status) {
        this.statusProperty.set(status);
    }

    public StringProperty statusProperty() {
        return this.statusProperty;
    }

    public void updateComponents(UpdateEvent event, Object object) {
        for (IControllerComponent c : components) {
            c.update(event, object);
        }
    }

    @Override
    public void update(UpdateEvent event, Object object) {
        if (event == UpdateEvent.ADD_BARRIER) {
            ControllerBarrierSegment segment = new ControllerBarrierSegment(model, controller, (ExperimentBarrierSegment) object);
            ControllerBarrier barrier = new ControllerBarrier(model, (ExperimentBarrierSegment) object);
            // Keeps the barrier as tall as the segment it follows.
            barrier.heightProperty().bind(segment.heightProperty());

            root.getChildren().addAll(segment, barrier);
            components.add(segment);
            components.add(barrier);
            segments.put((ExperimentBarrierSegment) object, segment);
            barriers.put((ExperimentBarrierSegment) object, barrier);

            updateSegmentsDefaultWidth();
        }

        if (event == UpdateEvent.DELETE_BARRIER) {
            ExperimentBarrierSegment b = (ExperimentBarrierSegment) object;
            // The views must be looked up before the map entries are removed below. A segment that
            // was never added makes get return null and throws here.
            segments.get(b).update(UpdateEvent.UNREGISTER, null);
            barriers.get(b).update(UpdateEvent.UNREGISTER, null);

            root.getChildren().removeAll(segments.get(b), barriers.get(b));
            components.remove(segments.get(b));
            components.remove(barriers.get(b));

            segments.remove(b);
            barriers.remove(b);

            updateSegmentsDefaultWidth();
        }

        // Runs after the add or delete, so new components also get ADD_BARRIER, and removed ones
        // no longer get DELETE_BARRIER.
        updateComponents(event, object);
    }

    private void updateSegmentsDefaultWidth() {
        // The empty check avoids dividing by zero.
        if (!segments.isEmpty()) {

            // With a width of 502, two segments get 500 / 2 - 10 = 240. Ten segments get 50 - 10 =
            // 40, which is raised to 100.
            double newSegmentDefaultWidth = (this.getWidth() - 2) / segments.size() - 10;
            if (newSegmentDefaultWidth < 100)
                newSegmentDefaultWidth = 100;

            for (ControllerBarrierSegment s : segments.values()) {
                s.setDefaultWidth(newSegmentDefaultWidth);
            }
        }
    }
}
