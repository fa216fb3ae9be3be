/*
 * Callback receiving each new slice state of an experiment.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

public interface ExperimentChangeListener {

    void onSliceStateChange(SliceState newSliceState);
}
