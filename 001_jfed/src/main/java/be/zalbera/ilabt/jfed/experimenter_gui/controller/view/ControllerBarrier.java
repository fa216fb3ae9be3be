/*
 * Draws a barrier as a narrow rectangle whose look follows the started and completed flags of an
 * ExperimentBarrierSegment. Listeners on those two properties switch style classes. While the
 * segment is in progress, a repeating Timeline rewrites a linear gradient each frame, shifting an
 * orange band to the right to show activity. update() reacts to the editor's clock events by
 * starting or stopping that animation. On UNREGISTER it detaches both listeners, since the
 * segment's properties would otherwise keep referring to this component.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ControllerBarrier extends Rectangle implements IControllerComponent {

    private final ExperimentBarrierSegment barrierSegment;
    private final ControllerModel model;
    public static final double DEFAULT_WIDTH = 10;

    // Listener for event when barrier starts execution
    private final ChangeListener startedListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                getStyleClass().add("barrierInProgress");
                // The band only moves while the editor clock runs; if it is stopped now, a later
                // START_TIME or UPDATE_TIME starts the animation.
                if (model.isStarted()) {
                    animation.play();
                }
            } else {
                // Barrier is not in progress anymore, remove animation
                setStyle("");
                // Resetting the band centre to 50 makes the next run start from the middle of the
                // barrier again.
                width = 50;
                getStyleClass().remove("barrierInProgress");
                animation.stop();
            }
        }
    };

    // Listener for event when barrier is completed
    private final ChangeListener completedListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                // Completion stops the sweep and clears the inline gradient, so the
                // barrierCompleted style class decides the fill instead.
                animation.stop();
                setStyle("");
                getStyleClass().add("barrierCompleted");
            } else {
                setStyle("");
                // Same reset as for the started flag, so a segment that runs again starts its band
                // from the centre.
                width = 50;
                getStyleClass().remove("barrierCompleted");
            }
        }
    };

    /**
     * Fires one frame every 1000 / 31.25 = 32 ms and repeats indefinitely; only the listeners and
     * update() play or stop it.
     */
    private Timeline animation;
    // Width keeps track of where the current gradient should be centered (this center is simulated to fake the 'moving' of the gradient).
    private int width = 50;
    /**
     * Percentage points the band centre moves per frame.
     */
    private final int diff = 2;
    
    public ControllerBarrier(ControllerModel model, ExperimentBarrierSegment barrierSegment) {
        this.model = model;
        this.barrierSegment = barrierSegment;
        setWidth(DEFAULT_WIDTH);
        getStyleClass().add("barrier");

        barrierSegment.getStarted().addListener(startedListener);
        barrierSegment.completedProperty().addListener(completedListener);
        animation = new Timeline(new KeyFrame(
            Duration.millis(1000.0/31.25),
            new EventHandler<ActionEvent>() {
                
                @Override
                public void handle(ActionEvent t) {
                    // Gradient stops sit 40 percentage points either side of the band centre, so
                    // at width 50 the fill is dark at 10%, orange at 50% and dark again at 90%.
                    ControllerBarrier.this.setStyle("-fx-fill: linear-gradient(to right, #001414 "
                                                    + (width - 40 ) 
                                                    + "%, orange " 
                                                    + width 
                                                    + "%, #001414 " 
                                                    + (width + 40 ) 
                                                    + "%);");
                    width += diff;
                    // At 160 the band is past the right edge (its left stop is at 120%), so it
                    // restarts at -60, where its right stop is at -20% and it is still hidden on
                    // the left; a full sweep from -60 to 160 takes 110 frames, about 3.5 s.
                    if(width >= 160) width = -60;
                }
            }
         ));
         animation.setCycleCount(Animation.INDEFINITE);
    }
    
    @Override
    public void update(UpdateEvent event, Object data) {
        if(event == UpdateEvent.UNREGISTER){
            barrierSegment.getStarted().removeListener(startedListener);
            barrierSegment.completedProperty().removeListener(completedListener);
        } else if (event == UpdateEvent.STOP_TIME) {
            animation.stop();
            // For a segment that is still in progress, reset the gradient to its starting position
            if(barrierSegment.getStarted().get() && !barrierSegment.isCompleted()){
                // Fractions 0.1, 0.5 and 0.9 draw the same picture as the 50% frame, and width is
                // reset to match, so a restart continues from this look.
                setStyle("-fx-fill: linear-gradient(to right, #001414 0.1, orange 0.5, #001414 0.9);");
                width = 50;
            }
        } else if (event == UpdateEvent.START_TIME) {
            if(barrierSegment.getStarted().get() && !barrierSegment.isCompleted()){
                animation.play();
            }
        } else if (event == UpdateEvent.UPDATE_TIME) {
            if(barrierSegment.getStarted().get() && !barrierSegment.isCompleted()){
                if(model.isStarted()){
                    // Calling play on a Timeline that is already running has no effect, so
                    // repeating this on every UPDATE_TIME tick does not restart the sweep.
                    animation.play();
                }
            }
        }
    }
}
