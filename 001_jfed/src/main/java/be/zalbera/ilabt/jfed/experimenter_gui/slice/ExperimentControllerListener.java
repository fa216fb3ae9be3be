/*
 * Callback told of each experiment task before the controller queues it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTask;

public interface ExperimentControllerListener {

    void onExperimentTaskSubmitted(ExperimentTask experimentTask);
}
