package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

/**
 * A part of an experiment's timeline. Once started, it completes when every one of its commands has
 * finished (or was skipped); the next segment only starts then.
 */
public class ExperimentBarrierSegment {
    private String tag = "";
    private int orderNumber;
    private final List<ExperimentCommand> commands = new ArrayList<>();
    private final BooleanProperty started = new SimpleBooleanProperty(false);
    private final BooleanProperty completed = new SimpleBooleanProperty(false);
    private final ChangeListener<Boolean> finishedListener = (o, oldValue, newValue) -> checkCompleted();

    public ExperimentBarrierSegment() {}

    public ExperimentBarrierSegment(String tag, int orderNumber) {
        this.tag = tag;
        this.orderNumber = orderNumber;
    }

    public void start() {
        started.set(true);
        checkCompleted();
    }

    /** Marks the commands that did not start yet as skipped, and the segment as completed. */
    public void skip() {
        started.set(true);
        for (ExperimentCommand c : new ArrayList<>(commands)) {
            if (!c.isStarted()) {
                c.setSkipped(true);
                c.setStarted(true);
                c.setFinished(true);
            }
        }
        completed.set(true);
    }

    public void rewind() {
        completed.set(false);
        started.set(false);
        for (ExperimentCommand c : commands) {
            c.setSkipped(false);
            c.setStarted(false);
            c.setFinished(false);
        }
    }

    public void addCommand(ExperimentCommand c) {
        commands.add(c);
        c.finishedProperty().addListener(finishedListener);
    }

    public void deleteCommand(ExperimentCommand c) {
        commands.remove(c);
        c.finishedProperty().removeListener(finishedListener);
        checkCompleted();
    }

    private void checkCompleted() {
        if (started.get() && !completed.get() && commands.stream().allMatch(ExperimentCommand::isFinished))
            completed.set(true);
    }

    public List<ExperimentCommand> getCommands() { return commands; }
    public int getOrderNumber() { return orderNumber; }
    public void setOrderNumber(int orderNumber) { this.orderNumber = orderNumber; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public BooleanProperty completedProperty() { return completed; }
    public boolean isCompleted() { return completed.get(); }
    public BooleanProperty getStarted() { return started; }

    @Override
    public String toString() { return tag; }
}
