package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Represents a barrier segment in the Command Editor's Timeline along with the commands inside of it.
 * Each of these segments consists of a base with a time axis along which its commands are placed.
 */
public class ControllerBarrierSegment extends StackPane implements IControllerComponent {
    private final ControllerModel model;
    private final ControllerController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final TimeCoordinateTranslator translator;
    private final List<IControllerComponent> components;
    private final ChangeListener<Boolean> startedListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
           if (newValue) {
               ticker.play();
           }
        }
    };

    private final ChangeListener<Boolean> completedListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
            if (newValue) ticker.stop();
        }
    };

    private final ControllerBase base;
    private final ControllerElapsedTimeIndicator indicator;
    private final ControllerNodes nodes;
    private final Timeline ticker = new Timeline();
    /**
     * Comparator is reversed, so peek returns the command with the latest starting time, which
     * sets the segment width.
     */
    private final PriorityQueue<ExperimentCommand> queue = new PriorityQueue<>(100, (c1,c2) -> Double.compare(c2.getStartingTimeProperty().get(), c1.getStartingTimeProperty().get()));
    private final double WIDTH_OFFSET = 40.0; // extra space kept after the last command of this segment
    private double DEFAULT_WIDTH = 100.0; // the default width of a barrier, to be used when creating a new one

    public ControllerBarrierSegment(ControllerModel model, ControllerController controller, ExperimentBarrierSegment b) {
        this.model = model;
        this.controller = controller;
        barrierSegment = b;
        translator = TimeCoordinateTranslator.getInstance();

        b.getStarted().addListener(startedListener);
        b.completedProperty().addListener(completedListener);
        setPrefWidth(DEFAULT_WIDTH);

        components = new ArrayList<>();
        base = new ControllerBase();
        indicator = new ControllerElapsedTimeIndicator(model, controller, barrierSegment, this);
        nodes = new ControllerNodes(model, controller, barrierSegment, this);

        getChildren().addAll(base, nodes, indicator);
        components.add(base);
        components.add(nodes);
        components.add(indicator);
        initTimelineThread();
        // At construction width and height are usually 0; resize replaces this clip with the real
        // size.
        setClip(new Rectangle(getWidth(), getHeight())); // Clip so content outside this segment's bounds is not drawn

        // Add the nodes and commands that already exist in the model
        for (FXRspecNode n : model.getNodes()) {
            // Replay the existing model through update so the queue and width are built the same
            // way as for later additions.
            update(UpdateEvent.ADD_NODE, n);
            for (ExperimentCommand c : n.getCommands()) update(UpdateEvent.ADD_COMMAND, c);
        }
        initContextMenu();
    }

    private void initTimelineThread() {
        // Timeline that periodically sends UPDATE_TIME to all components while this segment runs
        ticker.getKeyFrames().add(new KeyFrame(Duration.millis(1000.0 / 31.25),
                actionEvent -> {
                    updateComponents(UpdateEvent.UPDATE_TIME, null);
                    if (barrierSegment.isCompleted()) ticker.stop();
                },
                new KeyValue[]{}
        ));
        ticker.setCycleCount(Animation.INDEFINITE);
    }

    private void initContextMenu() {
        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

        ContextMenu mn = new ContextMenu();
        MenuItem mnDelete = new MenuItem("Delete this segment");
        mnDelete.setOnAction(actionEvent -> controller.deleteBarrierSegment(barrierSegment));
        mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));

        MenuItem mnSkip = new MenuItem("Skip this segment");
        mnSkip.setOnAction(actionEvent -> controller.setElapsedTime(
        translator.translateWidthToTime(getRequiredWidth()), // elapsed time is based on the width of this barrier (this simulates the passing of time)
        barrierSegment));
        mnSkip.setGraphic(fontAwesome.create(FontAwesome.Glyph.FAST_FORWARD).color(Color.BLACK));

        MenuItem mnStartHere = new MenuItem("Start from this segment");
        mnStartHere.setOnAction(actionEvent -> {
            controller.setElapsedTime(0L, barrierSegment); // Setting the time to the 0 distance of this segment is the equivalent of starting from it
            controller.startTime();
        });
        mnStartHere.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLAY).color(Color.GREEN));

        // If we're in ONLINE_EDITOR mode, and not all nodes are connectable yet, don't allow a user to skip/start commands yet
        if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR) && !model.allConnectableProperty().get()) {
            // Disable skip/start time actions until allConnectable works again
            mnSkip.setDisable(true);
            mnStartHere.setDisable(true);
            model.allConnectableProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        // Enable controls when nodes become connectable again
                        mnSkip.setDisable(false);
                        mnStartHere.setDisable(false);
                        model.allConnectableProperty().removeListener(this);
                    }
                }
            });
        }

        if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
            mn.getItems().addAll(mnStartHere, mnSkip);
        }
        mn.getItems().add(mnDelete);

        addEventHandler(MouseEvent.MOUSE_CLICKED, me -> {
            if (me.getButton() == MouseButton.SECONDARY) { // right click
                mn.show(this, me.getScreenX(), me.getScreenY());
                me.consume();
            }
        });
        // A filter sees every click before the handler, so any click hides the menu and a right
        // click then reopens it.
        addEventFilter(MouseEvent.MOUSE_CLICKED, me -> mn.hide());
    }

    /**
     * Forwards the event to all child components
     */
    public void updateComponents(UpdateEvent event, Object o) {
        for (IControllerComponent c : components) {
            c.update(event, o);
        }
    }

    /**
     * Controller element which also forwards to nodes, base and indicator
     */
    @Override
    public void update(UpdateEvent event, Object o) {
        // START_TIME only starts the ticker for a segment whose barrier has already started;
        // others start through startedListener.
        if (event == UpdateEvent.START_TIME && barrierSegment.getStarted().get()) {
            ticker.play();
        } else if (event == UpdateEvent.STOP_TIME) {
            ticker.stop();
        } else if (event == UpdateEvent.REWIND_TIME) {
            ticker.stop();
        } else if (event == UpdateEvent.UPDATE_ZOOM) {
            setPrefWidth(getRequiredWidth());
        } else if (event == UpdateEvent.ADD_COMMAND) {
            // Commands of other segments are ignored here but still forwarded to children below.
            if (((ExperimentCommand) o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                queue.add((ExperimentCommand) o);
                setPrefWidth(getRequiredWidth());
            }
        } else if (event == UpdateEvent.DELETE_COMMAND) {
            if (((ExperimentCommand) o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                // Width is not recalculated here, so the segment keeps its width until the next
                // zoom, add or update.
                queue.remove(o);
            }
        } else if (event == UpdateEvent.UPDATE_COMMAND) {
            if (((ExperimentCommand) o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                // A changed starting time does not reorder a PriorityQueue, so the command is
                // removed and re-added to restore heap order.
                queue.remove(o);
                queue.add((ExperimentCommand) o);
                setPrefWidth(getRequiredWidth());
            }
        } else if (event == UpdateEvent.CLEAR) {
            ticker.stop();
        } else if (event == UpdateEvent.UNREGISTER) {
            barrierSegment.getStarted().removeListener(startedListener);
            barrierSegment.completedProperty().removeListener(completedListener);
        }
        // Runs for every event, including UNREGISTER, so children also detach.
        updateComponents(event, o);
    }

    /**
     * Calculates the required width of this segment, based on whether it contains a command or not.
     * A default barrier segment by default has a fixed length, but when detecting a command with a start further than the segments ends,
     * the segment will extend this length by some length extra.
     *
     * @return the required width
     */
    public double getRequiredWidth() {
        if (queue.isEmpty()) return DEFAULT_WIDTH;
        // Width is the latest command's start plus WIDTH_OFFSET, never below DEFAULT_WIDTH; at
        // zoom 16 a command at 80 s gives 100 + 40 = 140.
        double requiredCommandWidth = translator.translateTimeToWidth(queue.peek().getStartingTime().toMillis());
        return (requiredCommandWidth + WIDTH_OFFSET < DEFAULT_WIDTH) ? DEFAULT_WIDTH : requiredCommandWidth + WIDTH_OFFSET;
    }

    public double getDefaultWidth(){
        return DEFAULT_WIDTH;
    }

    public void setDefaultWidth(double defWidth){
        // Changing the default width immediately resizes the segment, since it is the lower bound
        // of getRequiredWidth.
        this.DEFAULT_WIDTH = defWidth;
        setPrefWidth(getRequiredWidth());
    }

    /**
     * Widens this segment if needed so that a command at the given position still fits in it.
     *
     * @param newCommandX the x coordinate of the command.
     */
    public void updateRequiredWidth(double newCommandX) {
        double requiredWidth = getRequiredWidth();
        // Only widens for a command placed at newCommandX; it never narrows below
        // getRequiredWidth.
        setPrefWidth((newCommandX + WIDTH_OFFSET > requiredWidth) ? newCommandX + WIDTH_OFFSET : requiredWidth);
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        setClip(new Rectangle(width, height));
    }
}
