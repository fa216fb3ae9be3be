/*
 * Holds the settings of one experiment and its observable run state, which an ExperimentController
 * reacts to. Three constructors cover three cases: a new experiment with no slice yet (state
 * PENDING), a restored slice with a new request RSpec, and a restored slice that reuses its
 * existing request. The last two set RESTORING and attach the slice through registerSlice. Every
 * sliceState change is forwarded, with the new value, to each registered ExperimentChangeListener
 * by a listener that each constructor installs first. The slice can be set only once, and the
 * settings fields are final, while deleting, reservationMade and the failed-resource list stay
 * mutable.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment  {
    private static final Logger LOG = LoggerFactory.getLogger(Experiment.class);
    @Nonnull
    private final String name;
    @Nullable
    private final String subAuthName;
    @Nullable
    private final RequestRspecSource newRequestRspecSource;
    @Nullable
    private final RequestRspecSource existingRequestRspecSource;
    @Nullable
    private final Instant requestedStartTime;
    @Nullable
    private final Instant requestedEndTime;
    private final boolean includeProjectMemberSshKeys;

    /**
     * Built in registerSlice from the slice URN and bound to this experiment;
     * getExperimentRestoreInformation returns null until a slice is registered.
     */
    private ExperimentRestoreInformation experimentRestoreInformation;

    /**
     * Wrapped so outsiders only get a read-only view through sliceProperty; registerSlice is the
     * only writer here and refuses a second slice.
     */
    private final ReadOnlyObjectWrapper<Slice> slice = new ReadOnlyObjectWrapper<>();
    private final ObjectProperty<SliceState> sliceState = new SimpleObjectProperty<>();

    private final BooleanProperty deleting = new SimpleBooleanProperty(false);
    private final BooleanProperty reservationMade = new SimpleBooleanProperty(false);

    /**
     * Returned as-is by getFailedReservationResources; this class itself never writes to it.
     */
    private final ObservableList<GeniUrn> failedReservationResources = FXCollections.observableArrayList();

    /**
     * Plain list, so listeners are told in the order they were added.
     */
    private final List<ExperimentChangeListener> experimentChangeListeners = new ArrayList<>();

    /**
     * Builds an experiment before any slice exists; the slice arrives later through registerSlice.
     * Times are cut to whole seconds, so 10:00:00.750 becomes 10:00:00. A null start time stays
     * null, but a null end time throws NullPointerException at the truncation.
     */
    public Experiment(@Nonnull String name, @Nullable String subAuthName, @Nonnull RequestRspecSource newRequestRspecSource, @Nullable Instant requestedStartTime, @Nonnull Instant requestedEndTime, boolean includeProjectMemberSshKeys) {
        // Installed before the state is set, but no ExperimentChangeListener can be registered
        // during construction, so the initial state reaches nobody; ExperimentController.start
        // replays it for that reason.
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach((ecl) -> ecl.onSliceStateChange(newValue));
            }
        });
        this.name = name;
        this.subAuthName = subAuthName;
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        // A brand new experiment has no earlier request to fall back on.
        this.existingRequestRspecSource = null;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        this.sliceState.setValue(SliceState.PENDING);
    }

    /**
     * Creates a new experiment based on a restored slice.
     *
     * @param slice                       the restored slice
     * @param newRequestRspecSource       the new request rspec for the slice
     * @param requestedStartTime          the requested start time for the reservation in the future
     * @param requestedEndTime            the requested end time of the reservation
     * @param includeProjectMemberSshKeys whether the SSH keys of project members are included
     * @param existingRequestRspecSource  the request rspec the slice already has
     */
    public Experiment(@Nonnull Slice slice, @Nonnull RequestRspecSource newRequestRspecSource, @Nullable Instant requestedStartTime, @Nonnull Instant requestedEndTime, boolean includeProjectMemberSshKeys, @Nullable RequestRspecSource existingRequestRspecSource) {
        // Same time rounding as the first constructor; the end time must be non-null here too.
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach((ecl) -> ecl.onSliceStateChange(newValue));
            }
        });
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = existingRequestRspecSource;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        // Set before registerSlice, so the slice is briefly unset in the RESTORING state; no
        // change listener can be attached yet, so nothing observes that gap.
        this.sliceState.setValue(SliceState.RESTORING);
        registerSlice(slice);
    }

    /**
     * Restores an experiment from a slice alone: there is no new request, no end time and no
     * project member keys. Unlike the other constructors the start time is not truncated, and a
     * non-null start time counts as a reservation already made, so ExperimentController later
     * moves it to FUTURE_RESERVATION or TESTING, never PROVISIONING.
     */
    public Experiment(@Nonnull Slice slice, @Nullable Instant requestedStartTime) {
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach((ecl) -> ecl.onSliceStateChange(newValue));
            }
        });
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.newRequestRspecSource = null;
        // Prefers the slice's own request RSpec; without one, the manifest text, when present, is
        // reused as a request of type FX. With neither, the field stays null.
        RequestRspecSource existingRequestRspecSource = slice.getRequestRspec();
        if (existingRequestRspecSource == null) {
            if (slice.getManifestRspec() != null) {
                existingRequestRspecSource = new RequestRspecSource( slice.getManifestRspec().getStringRspec(), ModelRspecType.FX);
            }
        }
        this.existingRequestRspecSource = existingRequestRspecSource;

        this.requestedStartTime = requestedStartTime;
        this.reservationMade.set(requestedStartTime != null);
        this.requestedEndTime = null;
        this.includeProjectMemberSshKeys = false;
        // Here registerSlice runs before the state is set, the reverse of the other restoring
        // constructor.
        registerSlice(slice);
        sliceState.set(SliceState.RESTORING);
    }

    /**
     * Finish registration of slice
     * @param slice slice that goes with this experiment
     */
    public void registerSlice(Slice slice) {
        // Throws IllegalStateException on a second call, so an experiment built from a slice
        // cannot be given another one.
        if (this.slice.get() != null) {
            throw new IllegalStateException("Slice is already set in Experiment.");
        }
        this.slice.setValue(slice);
        // Needs the slice URN, so it can only be built once a slice is known.
        this.experimentRestoreInformation = new ExperimentRestoreInformation(slice.getUrn());
        experimentRestoreInformation.bindToExperiment(this);
    }

    /**
     * A duplicate is only caught with assertions enabled; otherwise it is added again and notified
     * twice per change.
     */
    public void addExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        assert !experimentChangeListeners.contains(experimentChangeListener);
        experimentChangeListeners.add(experimentChangeListener);
    }

    /**
     * List.remove drops only the first occurrence; removing an unknown listener does nothing
     * unless assertions are enabled.
     */
    public void removeExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        assert experimentChangeListeners.contains(experimentChangeListener);
        experimentChangeListeners.remove(experimentChangeListener);
    }

    @Nonnull
    public String getName() {
        return name;
    }

    public boolean isIncludeProjectMemberSshKeys() {
        return includeProjectMemberSshKeys;
    }

    /**
     * Null only for experiments built from a slice alone; the other constructors require an end
     * time.
     */
    @Nullable
    public Instant getRequestedEndTime() {
        return requestedEndTime;
    }

    @Nullable
    public Instant getRequestedStartTime() {
        return requestedStartTime;
    }

    @Nullable
    public RequestRspecSource getNewRequestRspecSource() {
        return newRequestRspecSource;
    }

    public Slice getSlice() {
        return slice.get();
    }

    public ReadOnlyObjectProperty<Slice> sliceProperty() {
        return slice.getReadOnlyProperty();
    }

    public SliceState getSliceState() {
        return sliceState.get();
    }

    /**
     * Writable property: setting it directly skips the debug log of setSliceState but still
     * notifies change listeners.
     */
    public ObjectProperty<SliceState> sliceStateProperty() {
        return sliceState;
    }

    @Nullable
    public String getSubAuthName() {
        return subAuthName;
    }

    public boolean getDeleting() {
        return deleting.get();
    }

    public BooleanProperty deletingProperty() {
        return deleting;
    }

    public void setDeleting(boolean deleting) {
        this.deleting.set(deleting);
    }

    public boolean isReservationMade() {
        return reservationMade.get();
    }

    public BooleanProperty reservationMadeProperty() {
        return reservationMade;
    }

    public void setReservationMade(boolean reservationMade) {
        this.reservationMade.set(reservationMade);
    }

    public ExperimentRestoreInformation getExperimentRestoreInformation() {
        return experimentRestoreInformation;
    }

    /**
     * JavaFX runs the change listeners synchronously on the calling thread, so a controller's next
     * step starts before this returns. Setting the current value again fires nothing.
     */
    public void setSliceState(SliceState sliceState) {
        LOG.debug("Setting slice state for experiment {} to {}", name, sliceState);
        this.sliceState.set(sliceState);
    }

    public ObservableList<GeniUrn> getFailedReservationResources() {
        return failedReservationResources;
    }

    @Nullable
    public RequestRspecSource getExistingRequestRspecSource() {
        return existingRequestRspecSource;
    }
}
