package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step of an experiment's life cycle that makes the calls it needs at the experiment's
 * authorities, then sets the next state. A failure puts the experiment in FAILED.
 */
public abstract class ExperimentTaskGenerator implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentTaskGenerator.class);
    private final ExperimentController experimentController;
    /**
     * Copy-on-write, so callbacks can be added from another thread while run() is iterating over
     * them.
     */
    private final List<Consumer<TaskStatusIndicator.Status>> callbacks = new CopyOnWriteArrayList<>();

    protected ExperimentTaskGenerator(ExperimentController experimentController) {
        this.experimentController = experimentController;
    }

    public ExperimentController getExperimentController() {
        return experimentController;
    }

    /** Called with the outcome once this step has finished. */
    public void addTaskFinishedCallback(Consumer<TaskStatusIndicator.Status> callback) {
        callbacks.add(callback);
    }

    protected abstract void generate() throws Exception;

    /** A failed step of the life cycle fails the experiment. */
    protected void onFailure(Exception e) {
        experimentController.getExperiment().setSliceState(SliceState.FAILED);
    }

    @Override
    public void run() {
        TaskStatusIndicator.Status status = TaskStatusIndicator.Status.SUCCESS;
        try {
            generate();
        } catch (Exception e) {
            LOG.error(getClass().getSimpleName() + " failed for experiment " + experimentController.getExperiment().getName(), e);
            status = TaskStatusIndicator.Status.FAILED;
            // Runs before the callbacks, so they see the state already set.
            onFailure(e);
        }
        // Callbacks run on the step's own thread after success or failure. An Error thrown by
        // generate skips them, and a callback that throws stops the remaining ones.
        for (Consumer<TaskStatusIndicator.Status> callback : callbacks) {
            callback.accept(status);
        }
    }
}
