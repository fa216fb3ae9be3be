/*
 * Refetches the slice's expiration, stores it, and sets EXPIRED when it is missing or past.
 * Otherwise it refetches the slivers and sets EXPIRED if any sliver's date is past, else READY.
 * Errors from the fetches propagate to ExperimentTaskGenerator.run, which marks the experiment
 * FAILED.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import java.time.Instant;

/**
 * Asks the authorities whether the slice and its slivers have really expired: EXPIRED when so,
 * else (they were renewed) back to READY with the new dates.
 */
public class CheckExpirationTaskGenerator extends ExperimentTaskGenerator {
    private final ExperimentTasksFactory factory;

    CheckExpirationTaskGenerator(ExperimentController experimentController, ExperimentTasksFactory factory) {
        super(experimentController);
        this.factory = factory;
    }

    @Override
    protected void generate() {
        Experiment experiment = getExperimentController().getExperiment();
        Slice slice = experiment.getSlice();
        Instant sliceExpiration = factory.fetchSliceExpiration(slice);
        slice.setExpirationDate(sliceExpiration);
        // A slice whose expiration comes back null counts as expired, and its slivers are not
        // fetched.
        if (sliceExpiration == null || sliceExpiration.isBefore(Instant.now())) {
            experiment.setSliceState(SliceState.EXPIRED);
            return;
        }
        factory.fetchSlivers(slice);
        for (Sliver sliver : slice.getSlivers()) {
            // A sliver without a date does not count as expired; the first past date ends the
            // check.
            if (sliver.getExpirationDate() != null && sliver.getExpirationDate().isBefore(Instant.now())) {
                experiment.setSliceState(SliceState.EXPIRED);
                return;
            }
        }
        experiment.setSliceState(SliceState.READY);
    }
}
