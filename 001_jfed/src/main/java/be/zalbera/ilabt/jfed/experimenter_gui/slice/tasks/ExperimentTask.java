/*
 * Wraps one unit of work on an experiment as a Runnable. run calls the subclass's execute and
 * turns any Exception into a log entry and the FAILED state, so an Exception never leaves run.
 * Throwables that are not Exceptions are not caught.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One call for an experiment; a failure puts the experiment in FAILED. */
public abstract class ExperimentTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentTask.class);
    private final Experiment experiment;

    protected ExperimentTask(Experiment experiment) {
        this.experiment = experiment;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            LOG.error(this + " failed for experiment " + experiment.getName(), e);
            experiment.setSliceState(SliceState.FAILED);
        }
    }

    @Override
    public String toString() {
        // The simple class name is what the failure log shows as the task's name.
        return getClass().getSimpleName();
    }
}
