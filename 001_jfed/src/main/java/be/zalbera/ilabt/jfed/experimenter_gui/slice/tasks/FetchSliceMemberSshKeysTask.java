package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the slice authority for the members of the experiment's slice and their SSH keys. A
 * failure is only reported to the callbacks; it does not change the experiment's state.
 */
public class FetchSliceMemberSshKeysTask extends ExperimentTask {
    private static final Logger LOG = LoggerFactory.getLogger(FetchSliceMemberSshKeysTask.class);
    private final HighLevelController hlc;
    /**
     * Callbacks may be added from another thread while run() is going through the list.
     */
    private final List<Consumer<TaskStatusIndicator.Status>> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that other threads see the list set by the thread that ran the task.
     */
    private volatile List<UserSpec> keys;

    FetchSliceMemberSshKeysTask(Experiment experiment, HighLevelController hlc) {
        super(experiment);
        this.hlc = hlc;
    }

    public void addTaskFinishedCallback(Consumer<TaskStatusIndicator.Status> callback) {
        callbacks.add(callback);
    }

    /** The members with their keys; null until the task succeeded. */
    public List<UserSpec> getKeys() {
        return keys;
    }

    @Override
    protected void execute() {
        keys = hlc.sa().getSliceMemberKeys(getExperiment().getSlice().getUrn());
    }

    /**
     * Catches every exception itself and reports SUCCESS or FAILED to each callback, on the thread
     * that runs the task. On failure the keys stay as they were.
     */
    @Override
    public void run() {
        TaskStatusIndicator.Status status = TaskStatusIndicator.Status.SUCCESS;
        try {
            execute();
        } catch (Exception e) {
            LOG.warn("Could not fetch the SSH keys of the members of " + getExperiment().getName(), e);
            status = TaskStatusIndicator.Status.FAILED;
        }
        // A callback added after this loop is never called.
        for (Consumer<TaskStatusIndicator.Status> callback : callbacks) {
            callback.accept(status);
        }
    }
}
