/*
 * Drives one experiment through its slice states. Every state change comes back to
 * onSliceStateChange, which submits the work for that state or, for CREATED, picks the next state
 * from the request, the start time and the reservation flag. Work runs on a shared cached thread
 * pool, while timed steps (waiting for a reservation start and expiration checks) run on this
 * controller's two daemon threads. start must be called once after construction, because the state
 * set in Experiment's constructor fired before this controller was listening. ExpirationDetector
 * keeps rescheduling itself until the earliest slice or sliver expiration has passed, then sets
 * EXPIRING.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.CheckExpirationTaskGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTask;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTaskGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentController implements ExperimentChangeListener {


    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);
    private final Experiment experiment;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final AuthorityList authorityList;
    /**
     * Static, so every controller shares one unbounded pool for tasks and task generators.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Per controller; holds the delayed reservation-start step and the recurring expiration
     * checks.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true); // timed checks must not keep the program from exiting
        return thread;
    });

    /**
     * Null until setParentWindow is called; only stored and returned here.
     */
    private Window parentWindow = null;

    /**
     * Told only through submitExperimentTask, not about task generators.
     */
    private List<ExperimentControllerListener> listeners = new ArrayList<>();

    private final ExpirationDetector expirationDetector = new ExpirationDetector();

    public ExperimentController(Experiment experiment, ExperimentTasksFactory experimentTasksFactory, AuthorityList authorityList) {
        this.experiment = experiment;
        this.experimentTasksFactory = experimentTasksFactory;
        this.authorityList = authorityList;

        // From here on, state changes made by tasks reach onSliceStateChange; the state already
        // set by Experiment's constructor does not, hence start.
        experiment.addExperimentChangeListener(this);
    }

    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}", experiment.getName(), experiment.getSliceState());

        // Replays the current state, which fired before this controller was listening; calling
        // start twice would submit that state's work twice.
        onSliceStateChange(experiment.getSliceState());
    }


    @Override
    public void onSliceStateChange(SliceState newSliceState) {
        // Runs on whichever thread changed the state, since Experiment notifies synchronously. A
        // null state throws NullPointerException in this switch, and states not listed, such as
        // EXPIRED, do nothing.
        switch (newSliceState) {
            case PENDING:
                createSlice();
                break;
            case RESTORING:
                restoreSlice();
                break;
            case CREATED:
                // Expiration watching starts as soon as the slice exists, whatever state follows.
                startSliceExpirationDetection();
                // Example: a new request with start 14:00 and no reservation yet gives RESERVING;
                // if already reserved, it gives FUTURE_RESERVATION at 13:00 and PROVISIONING at
                // 14:05; without a start time, it goes to PROVISIONING at once.
                if (experiment.getNewRequestRspecSource() != null) {
                    if (experiment.getRequestedStartTime() != null) {
                        if (!experiment.isReservationMade()) {
                            experiment.setSliceState(SliceState.RESERVING);
                        } else {
                            if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                                experiment.setSliceState(SliceState.FUTURE_RESERVATION);
                            } else {
                                experiment.setSliceState(SliceState.PROVISIONING);
                            }
                        }
                    } else  {
                        experiment.setSliceState(SliceState.PROVISIONING);
                    }
                } else {
                    // Without a new request there is nothing to provision, so the slice is only
                    // tested unless its start is still ahead.
                    if (experiment.getRequestedStartTime() != null && experiment.getRequestedStartTime().isAfter(Instant.now())) {
                        experiment.setSliceState(SliceState.FUTURE_RESERVATION);
                    } else {
                        experiment.setSliceState(SliceState.TESTING);
                    }
                }
                break;
            case RESERVING:
                createReservation();
                break;
            case FUTURE_RESERVATION:
                waitForReservationStart();
                break;
            case PROVISIONING:
                initializeSlivers();
                break;
            case TESTING:
                testSliversConnectivity();
                break;
            case EXPIRING:
                checkForExpiration();
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the state becomes EXPIRING; once the check finishes, detection resumes unless the
     * state is EXPIRED.
     */
    private void checkForExpiration() {
        CheckExpirationTaskGenerator checkExpirationTaskGenerator = experimentTasksFactory.createCheckExpirationTaskGenerator(this);
        checkExpirationTaskGenerator.addTaskFinishedCallback((status) -> {
            if (experiment.getSliceState() != SliceState.EXPIRED) {
                // Unless the check marked the experiment as expired, keep watching for the next expiration.
                startSliceExpirationDetection();
            }
        });
        executorService.submit(checkExpirationTaskGenerator);
    }

    private void testSliversConnectivity() {
        // Submitted as a generator, so ExperimentControllerListeners are not told about it.
        executorService.submit(experimentTasksFactory.createTestConnectivityTaskGenerator(this));
    }

    /**
     * The only state handler that uses submitExperimentTask, so its task is the only one listeners
     * hear about; it needs an end time, which the first two constructors require.
     */
    public void createSlice() {
        assert experiment.getRequestedEndTime() != null;
        submitExperimentTask(experimentTasksFactory.createRegisterExperimentTask(experiment));
    }

    private void restoreSlice() {
        executorService.submit(experimentTasksFactory.createRestoreSliversTaskGenerator(this));

    }

    private void createReservation() {
        executorService.submit(experimentTasksFactory.createReserveSliversTaskGenerator(this));

    }

    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;
        // Example: start 14:00:00 and now 13:59:58.5 give 1.5 s; getSeconds truncates that to 1,
        // so the step fires after 2 s.
        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());
        // A restored experiment without a new request RSpec has nothing to provision: it is tested.
        Runnable startProvisioning = () -> experiment.setSliceState(experiment.getNewRequestRspecSource() != null ? SliceState.PROVISIONING : SliceState.TESTING);
        if (!durationToStartTime.isNegative()) {
            // Add 1 second so the start time has surely passed
            scheduledExecutorService.schedule(startProvisioning, durationToStartTime.getSeconds() + 1, TimeUnit.SECONDS);
        } else {
            // If the start time has already passed, the next state is set at once on this thread.
            startProvisioning.run();
        }
    }

    private void startSliceExpirationDetection() {
        // findFirstExpiration reads the slice directly, so it must already be registered.
        assert experiment.getSlice() != null;
        expirationDetector.scheduleForNextExpiration();
    }

    /**
     * Self-rescheduling check: each run either moves the experiment to EXPIRING, which ends this
     * chain, or schedules the next run.
     */
    private class ExpirationDetector implements Runnable {
        @Override
        public void run() {
            Instant firstExpiration = findFirstExpiration();
            // A run that finds no expiration time, or one still ahead, goes back to scheduling.
            if (firstExpiration != null && firstExpiration.isBefore(Instant.now())) {
                LOG.trace("First expiration time {} has been exceeded.", firstExpiration);
                experiment.setSliceState(SliceState.EXPIRING);
            } else {
                scheduleForNextExpiration();
            }
        }

        /**
         * Waits until one second past the earliest expiration, or 10 seconds when none is known
         * yet; for example, an expiration 90.4 s ahead is checked after 91 s.
         */
        public void scheduleForNextExpiration() {
            Instant firstExpiration = findFirstExpiration();
            if (firstExpiration != null) {
                Duration durationToFirstExpiration = Duration.between(Instant.now(), firstExpiration);
                // The assert only holds for expirations still ahead; a time already passed gives a
                // delay of zero or less, which the scheduler treats as run at once.
                assert !durationToFirstExpiration.isNegative();
                LOG.trace("Scheduling next expiration check for {} in {} seconds", experiment.getName(), durationToFirstExpiration.getSeconds() + 1);
                scheduledExecutorService.schedule(this, durationToFirstExpiration.getSeconds() + 1, TimeUnit.SECONDS);
            } else {
                LOG.trace("Could not find an expiration time. Trying again in 10 seconds");
                scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
            }
        }

        /**
         * Returns the earliest of the slice expiration and all known sliver expirations, or null
         * when none is set; for example, slice 18:00 and slivers 16:00 and unset give 16:00.
         */
        private Instant findFirstExpiration() {
            Instant firstExpiration = experiment.getSlice().getExpirationDate();
            for (Sliver sliver : experiment.getSlice().getSlivers()) {
                if (firstExpiration == null || (sliver.getExpirationDate() != null && sliver.getExpirationDate().isBefore(firstExpiration))) {
                    firstExpiration = sliver.getExpirationDate();
                }
            }
            return firstExpiration;
        }
    }

    /**
     * Stores the new request on the slice first, then picks the stitching generator when
     * isStitching, checked against the authority list model and finder, is true.
     */
    private void initializeSlivers() {
        assert experiment.getNewRequestRspecSource() != null;

        experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());

        if (experiment.getNewRequestRspecSource().getStringRspec().isStitching(authorityList.getAuthorityListModel(), authorityList.finder())) {
            executorService.submit(experimentTasksFactory.createInitializeSliversWithStitchTaskGenerator(this));
        } else {
            executorService.submit(experimentTasksFactory.createInitializeSliversWithoutStitchTaskGenerator(this));
        }
    }

    /**
     * Listeners are told on the caller's thread before the task is queued; the assert ties the
     * task to this controller's experiment.
     */
    public void submitExperimentTask(ExperimentTask experimentTask) {
        assert experimentTask.getExperiment() == experiment;
        LOG.trace("Received ExperimentTask {} for {}", experimentTask, experiment.getName());
        listeners.forEach(listener -> listener.onExperimentTaskSubmitted(experimentTask));
        executorService.submit(experimentTask);
    }

    /**
     * Unlike submitExperimentTask, no listener is told.
     */
    public void submitExperimentTaskGenerator(ExperimentTaskGenerator experimentTaskGenerator) {
        assert experimentTaskGenerator.getExperimentController() == this;
        LOG.trace("Received ExperimentTaskGenerator {} for {}", experimentTaskGenerator, experiment.getName());
        executorService.submit(experimentTaskGenerator);
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * No duplicate check, so a listener added twice is told twice.
     */
    public void addListener(ExperimentControllerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExperimentControllerListener listener) {
        listeners.remove(listener);
    }
}
