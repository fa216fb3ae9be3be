/*
 * Draws a translucent bar across a barrier segment that shows how far its run has progressed, and
 * resizes the bar whenever update events report time, zoom, rewind, added-command or clear
 * changes. The bar's width comes from the shared TimeCoordinateTranslator, which maps the model's
 * elapsed time to pixels; the width is capped at the pane width and set to the full width once the
 * segment is completed. In the online editor mode a draggable edge handle is also created, and
 * releasing it turns the edge position back into a time for the controller. Listeners on the
 * model's connectable flag and the segment's completed flag remove the edge or snap it to the end,
 * and an UNREGISTER event detaches both listeners.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Cursor;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerElapsedTimeIndicator extends Pane implements IControllerComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ControllerElapsedTimeIndicator.class);

  private final Rectangle indicator;
  /**
   * Only created in the online editor mode and null otherwise, which is why update checks it
   * before moving it.
   */
  private Rectangle indicatorEdge;

  private final ControllerModel model;
  private final ControllerController controller;
  private final ExperimentBarrierSegment barrierSegment;
  private final ControllerBarrierSegment parent;
  private final TimeCoordinateTranslator translator = TimeCoordinateTranslator.getInstance();

  /**
   * The edge is centred on the bar's end by offsetting its x by half this width; for a bar 100
   * pixels wide the edge sits at x 98.
   */
  private final double EDGE_WIDTH = 4.0;
  /**
   * Kept in fields so the UNREGISTER event can remove these exact listener instances.
   */
  private ChangeListener modelOnlineListener;
  private ChangeListener barrierCompletedListener;

  /**
   * True between pressing and releasing the edge; while it is set, update leaves the edge alone so
   * time updates don't pull it away from the mouse.
   */
  private boolean dragging = false;

  private static final String STYLE_COMPLETED = "indicator-completed";
  private static final String STYLE_RUNNING = "indicator-running";
  private static final String STYLE_START = "indicator-atstart";

  public ControllerElapsedTimeIndicator(ControllerModel model,
                                        ControllerController controller,
                                        ExperimentBarrierSegment barrierSegment,
                                        ControllerBarrierSegment parent) {
    this.model = model;
    this.controller = controller;
    this.barrierSegment = barrierSegment;
    this.parent = parent;

    // Picking follows the painted shapes rather than the pane's bounds, so clicks on empty parts
    // of the pane reach what lies below.
    setPickOnBounds(false);

    indicator = new Rectangle();
    indicator.getStyleClass().add("indicator");
    indicator.heightProperty().bind(heightProperty());
    indicator.setWidth(0);
    indicator.setOpacity(0.5);
    // The bar itself ignores the mouse, so only the edge handle reacts to presses and drags.
    indicator.setMouseTransparent(true);

    getChildren().add(indicator);

    if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
      indicatorEdge = new Rectangle();
      indicatorEdge.setX(-EDGE_WIDTH / 2);
      indicatorEdge.setY(0);
      indicatorEdge.heightProperty().bind(heightProperty());
      indicatorEdge.setWidth(EDGE_WIDTH);
      indicatorEdge.getStyleClass().add("indicatorEdge");
      indicatorEdge.setCursor(Cursor.H_RESIZE);

      initMouseListeners();
      getChildren().add(indicatorEdge);

      modelOnlineListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          // Once the model stops being connectable, the edge is removed for good and this listener
          // detaches itself.
          if (!newValue) {
            getChildren().remove(indicatorEdge);
            model.allConnectableProperty().removeListener(this);
          }
        }
      };

      model.allConnectableProperty().addListener(modelOnlineListener);

      barrierCompletedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          if (newValue) {
            // On completion both the bar and the edge jump to the parent segment's full width.
            indicatorEdge.setX(parent.getWidth() - (EDGE_WIDTH / 2));
            indicator.setWidth(parent.getWidth());
          }
        }
      };

      barrierSegment.completedProperty().addListener(barrierCompletedListener);
    }
  }

  private void initMouseListeners() {
    indicatorEdge.setOnMousePressed(e -> {
      indicatorEdge.getStyleClass().add("indicatorEdgeDragged");
      dragging = true;
    });

    indicatorEdge.setOnMouseDragged(e -> {
      double x;
      // Clamps the drag to the range 0 to the parent's width; with a width of 300, dragging to 350
      // gives x 300 and an edge x of 298.
      if (e.getX() < 0) {
        x = 0;
      } else if (e.getX() > parent.getWidth()) {
        x = parent.getWidth();
      } else {
        x = e.getX();
      }

      indicatorEdge.setX(x - (EDGE_WIDTH / 2));
    });

    indicatorEdge.setOnMouseReleased(e -> {
      dragging = false;
      indicatorEdge.getStyleClass().removeAll("indicatorEdgeDragged");

      // Adds back the half edge width to get the centre; an edge at x 98 becomes 100 pixels, which
      // the translator turns into the time handed to the controller.
      controller.setElapsedTime(translator.translateWidthToTime(indicatorEdge.getX() + (EDGE_WIDTH / 2)), barrierSegment);
    });
  }

  @Override
  public void update(UpdateEvent event, Object data) {
    if (event == UpdateEvent.UPDATE_TIME || event == UpdateEvent.UPDATE_ZOOM || event == UpdateEvent.REWIND_TIME) {
      double newWidth = 0;

      // Indicator has reached the end
      if (barrierSegment.isCompleted()) {
        newWidth = getWidth();
      }
      // Barrier segment not completed yet
      else {
        // A segment that has not started keeps a width of 0.
        if (barrierSegment.getStarted().get()) {
          newWidth = translator.translateTimeToWidth(model.getElapsedTime());
          // Caps the bar at the pane width so an elapsed time past this segment does not overflow
          // it.
          newWidth = (newWidth > getWidth()) ? getWidth() : newWidth;
        }
      }

      // The edge only follows time while it is not being dragged and the model is connectable.
      if (indicatorEdge != null && !dragging && model.allConnectableProperty().get())
        indicatorEdge.setX(newWidth - (EDGE_WIDTH / 2));
      indicator.setWidth(newWidth);

    } else if (event == UpdateEvent.ADD_COMMAND) {
      // After a command is added, only completed segments are refilled to their current full
      // width.
      if (barrierSegment.isCompleted()) {
        double newWidth = getWidth();
        if (indicatorEdge != null && !dragging && model.allConnectableProperty().get())
          indicatorEdge.setX(newWidth - (EDGE_WIDTH / 2));
        indicator.setWidth(newWidth);
      }
    } else if (event == UpdateEvent.CLEAR) {
      // Clearing empties the bar and puts the edge back at the start, centred on x 0.
      indicator.setWidth(0);
      if (indicatorEdge != null && model.allConnectableProperty().get())
        indicatorEdge.setX(-EDGE_WIDTH / 2);
    } else if (event == UpdateEvent.UNREGISTER && model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
      model.allConnectableProperty().removeListener(modelOnlineListener);
      barrierSegment.completedProperty().removeListener(barrierCompletedListener);
    }
  }

  @Override
  public void resize(double width, double height) {
    super.resize(width, height);

    // Any NullPointerException during this resize is swallowed, leaving the bar unchanged.
    try {
      if (barrierSegment.isCompleted()) {
        if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR))
          indicatorEdge.setX(parent.getWidth() - (EDGE_WIDTH / 2));
        indicator.setWidth(parent.getWidth());
      }
    } catch (NullPointerException e) {
      // ignored
    }
  }
}
