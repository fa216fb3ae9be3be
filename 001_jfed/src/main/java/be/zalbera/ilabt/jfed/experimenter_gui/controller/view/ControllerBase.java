/*
 * Draws the time ruler behind a segment: a background rectangle sized to the pane, a horizontal
 * baseline at y 40, and vertical ticks every 15 pixels. Every fifth tick is big, with a time label
 * above it and a line reaching to the bottom. Labels come from the shared
 * TimeCoordinateTranslator, so each x position shows the time it stands for at the current zoom.
 * initTicks builds the ticks once, and updateTicks grows or trims them from the right end whenever
 * resize changes the size. A zoom update only rewrites label text, since tick spacing stays fixed
 * in pixels.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * UI component representing the timeline's baseline: a base with tick marks and time labels, used by the command editor
 * to show when commands start and end. The labels follow the zoom level of the {@link TimeCoordinateTranslator}, and
 * ticks are added or removed when the component is resized.
 */
public class ControllerBase extends Pane implements IControllerComponent {
    private final Rectangle base;
    public static final double TICKMARK_HEIGHT = 45.0;
    private final double Y_OFFSET = 40.0;
    private final double BIG_Y = 20.0;
    private final double SMALL_Y = 15.0;
    private final double TICK_SPACING = 15.0;
    /**
     * One label per big tick, keyed by its x position, so a removed tick can find its label and a
     * zoom change can recompute each time.
     */
    private final Map<Double, Text> labels= new HashMap<>();
    /**
     * Lines are appended in increasing x order; updateTicks relies on the last entry being the
     * right-most tick.
     */
    private final List<Line> ticks = new ArrayList<>();
    private final TimeCoordinateTranslator translator;

    public ControllerBase() {
        this.translator = TimeCoordinateTranslator.getInstance();
        base = new Rectangle();
        base.getStyleClass().add("base");
        base.heightProperty().bind(heightProperty());
        base.widthProperty().bind(widthProperty());
        getChildren().add(base);
        initTicks();
    }

    private void initTicks() {
        getChildren().removeAll(getChildren()); // clear
        labels.clear();
        getChildren().add(base);

        Line baseline = new Line();
        baseline.setStartX(0);
        baseline.endXProperty().bind(widthProperty());
        baseline.setStartY(Y_OFFSET);
        baseline.setEndY(Y_OFFSET);
        baseline.getStyleClass().add("timelineBase");
        getChildren().add(baseline);

        // Generate initial ticks
        double currentWidth= 0.0;
        int tickCount =0;
        // A new pane has width 0, so when called from the constructor this loop runs once and
        // places a single big tick at x 0, which updateTicks later extends.
        while(currentWidth <= getWidth()){
            if (tickCount % 5 == 0){
                addBigTick(currentWidth);
            }else {
                addSmallTick(currentWidth);
            }
            currentWidth += TICK_SPACING;
            tickCount++;
        }
    }

    private void updateLabels(){
        // Recalculate the time shown at each labelled position
        for(Double d : labels.keySet()){
            double width = d;
            // At zoom 16 a label at x 75 shows 75 × 800 = 60000 ms.
            Timestamp t = new Timestamp(translator.translateWidthToTime(width));
            labels.get(width).setText(t.toString());
        }
    }

    private void updateTicks() {
        if(ticks.isEmpty()) return;
        // Generate new ticks for what could be needed with this new width (if needed)
        Line lastTick = ticks.get(ticks.size()-1);
        // Example: for width 100 ticks are added until the last one sits at 90, the first position
        // not below 85.
        while(lastTick.getStartX() < (getWidth() -TICK_SPACING)) {
            double newX = lastTick.getStartX() + TICK_SPACING;
            // newX is always a whole multiple of 15 here, so the division is exact and positions
            // 0, 75, 150 and so on get big ticks.
            if((newX /TICK_SPACING) % 5 == 0){
                addBigTick(newX);
            }else {
                addSmallTick(newX);
            }
            lastTick = ticks.get(ticks.size() -1);
        }
        // Remove unneeded ticks that fall outside of this baseline)
        while(lastTick.getStartX() > getWidth()){
            ticks.remove(lastTick);
            getChildren().remove(lastTick);

            // Also remove a label if it has a tick at this position
            if(labels.containsKey(lastTick.getStartX())) {
                getChildren().remove(labels.get(lastTick.getStartX()));
                labels.remove(lastTick.getStartX());
            }
            lastTick = ticks.get(ticks.size()-1);
        }
    }

    private void addBigTick(double currentWidth) {
        Line t = new Line();
        t.setStartX(currentWidth);
        t.setEndX(currentWidth);
        t.setStartY(TICKMARK_HEIGHT);
        t.setEndY(TICKMARK_HEIGHT-BIG_Y);
        t.getStyleClass().add("timetickBig");

        // Add label
        Timestamp ts = new Timestamp(translator.translateWidthToTime(currentWidth));
        Text l = new Text(ts.toString());
        l.getStyleClass().add("timelineLabel");
        // Snapshot applies CSS and layout to the text, so the measured width reflects the
        // timelineLabel style before the label is centred over the tick.
        l.snapshot(null, null);
        double width = l.getLayoutBounds().getWidth();
        l.setX(currentWidth - (width * 0.5));
        l.setY(12.5);
        getChildren().add(l);
        labels.put(currentWidth, l);

        // Add long tick line below the base
        Line longTick = new Line();
        longTick.setStartX(currentWidth);
        longTick.setEndX(currentWidth);
        longTick.setStartY(TICKMARK_HEIGHT);
        longTick.endYProperty().bind(heightProperty());
        longTick.getStyleClass().add("timelineLongTick");
        getChildren().addAll(longTick,t);
        ticks.add(longTick);
        ticks.add(t);
    }

    public void addSmallTick(double currentWidth){
        Line t = new Line();
        t.setStartX(currentWidth);
        t.setEndX(currentWidth);
        t.setStartY(TICKMARK_HEIGHT);
        t.setEndY(TICKMARK_HEIGHT-SMALL_Y);
        t.getStyleClass().add("timetickSmall");
        ticks.add(t);
        getChildren().add(t);
    }

    @Override
    public void resize(double width, double height) {
        if(getWidth() != width || getHeight() != height) {
            super.resize(width, height);
            updateTicks();
            // Removing and re-adding the stylesheet makes it apply again, so lines just created by
            // updateTicks get their style classes.
            getStylesheets().remove(ControllerTimeline.class.getResource("Controller.css").toExternalForm());
            getStylesheets().add(ControllerTimeline.class.getResource("Controller.css").toExternalForm());
        }
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        // Only UPDATE_ZOOM has an effect; all other events are ignored here.
        if(event == UpdateEvent.UPDATE_ZOOM){
            switch(event){
                case UPDATE_ZOOM:
                    updateLabels();
                    break;
            }
        }
    }
}
