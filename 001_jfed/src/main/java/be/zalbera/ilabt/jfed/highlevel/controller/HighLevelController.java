/*
 * Builds tasks that call the logged in user's slice authority and runs them one after another on
 * the TaskThread. A task's run calls execute, records SUCCESS or FAILED with the exception, then
 * notifies its callbacks on the task thread. A callback added after that is notified at once on
 * the caller's thread. The list tasks write their results into the shared EasyModel, while the
 * version task keeps its answer in a field. Callers get a task from a factory method, add
 * callbacks, then pass it to submitTask.
 */
package be.zalbera.ilabt.jfed.highlevel.controller;

import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs the calls to the user's slice authority on the task thread and keeps the answers in the EasyModel. */
@Singleton
public class HighLevelController {
    private static final Logger LOG = LoggerFactory.getLogger(HighLevelController.class);

    public enum TaskState { SUCCESS, FAILED }

    public interface TaskCallback {
        void onTaskFinished(Task task, Exception failure, TaskState state);
    }

    /** A call run on the task thread; callbacks added after it finished are called at once. */
    public abstract static class Task implements Runnable {
        /**
         * Copy-on-write, so finish can iterate while another thread adds a callback.
         */
        private final List<TaskCallback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * Null until the task finishes; read and written under the task's lock together with
         * failure.
         */
        private TaskState state;
        private Exception failure;

        protected abstract void execute() throws Exception;

        @Override
        public void run() {
            try {
                execute();
                finish(null, TaskState.SUCCESS);
            } catch (Exception e) {
                // Any exception from execute is logged and reported to the callbacks as FAILED
                // instead of reaching the executor.
                LOG.error("Task " + getClass().getSimpleName() + " failed", e);
                finish(e, TaskState.FAILED);
            }
        }

        private void finish(Exception failure, TaskState state) {
            // State is set under the lock before the callbacks run. So addCallback either queues
            // its callback before this point or sees the final state and calls it itself, and each
            // callback is called once. The callbacks themselves run outside the lock.
            synchronized (this) {
                this.failure = failure;
                this.state = state;
            }
            callbacks.forEach(c -> c.onTaskFinished(this, failure, state));
        }

        public void addCallback(TaskCallback callback) {
            synchronized (this) {
                if (state == null) {
                    callbacks.add(callback);
                    return;
                }
            }
            callback.onTaskFinished(this, failure, state);
        }
    }

    /** Asks the user's slice authority what it supports. */
    public class UserAuthorityGetVersionTask extends Task {
        /**
         * Null until execute has run; volatile because the task thread writes it and other threads
         * read it.
         */
        private volatile Boolean supportSliverRegistration;

        @Override
        protected void execute() {
            supportSliverRegistration = sa().isSliverRegistrationSupported();
        }

        public boolean isKnown() {
            return supportSliverRegistration != null;
        }

        public boolean isSupportSliverRegistration() {
            // Unboxes the Boolean, so this throws NullPointerException unless isKnown() is true.
            return supportSliverRegistration;
        }
    }

    /** Fetches the user's projects into the EasyModel. */
    public class ListSubAuthoritiesTask extends Task {
        @Override
        protected void execute() {
            List<String> names = sa().getSubAuthorities(geniUserProvider.getLoggedInGeniUser().getUserUrn());
            // Keeps the names that are still returned and appends only new ones, updating the live
            // list in place. Example: list [a, b] and answer [b, c] give [b] after retainAll, then
            // [b, c].
            easyModel.getSubAuthorityNames().retainAll(names);
            names.stream().filter(n -> !easyModel.getSubAuthorityNames().contains(n)).forEach(easyModel.getSubAuthorityNames()::add);
        }
    }

    /** Fetches the user's slices into the EasyModel. */
    public class ListSlicesTask extends Task {
        @Override
        protected void execute() {
            for (Map.Entry<be.zalbera.ilabt.jfed.util.GeniUrn, Instant> e : sa().getSlices(geniUserProvider.getLoggedInGeniUser().getUserUrn()).entrySet()) {
                // Known slices get the new expiration and unknown URNs become new slices; slices
                // the authority no longer returns stay in the model.
                easyModel.getOrCreateSlice(e.getKey(), e.getValue());
            }
        }
    }

    private final GeniUserProvider geniUserProvider;
    private final EasyModel easyModel;
    private final TaskThread taskThread;
    private UserAuthorityGetVersionTask getVersionTask;

    @Inject
    public HighLevelController(GeniUserProvider geniUserProvider, EasyModel easyModel, TaskThread taskThread) {
        this.geniUserProvider = geniUserProvider;
        this.easyModel = easyModel;
        this.taskThread = taskThread;
    }

    /** The slice authority of the logged in user. */
    public UserAndSliceApiWrapper sa() {
        // A new wrapper on each call, for whichever user is logged in at that moment.
        return new UserAndSliceApiWrapper(geniUserProvider.getLoggedInGeniUser().getUserAuthority());
    }

    /** One task for the whole run; submit it when it is not known yet. */
    public synchronized UserAuthorityGetVersionTask getUserAuthorityGetVersionTask() {
        // Created lazily under the controller's lock so all callers share one instance; it is not
        // submitted here.
        if (getVersionTask == null) {
            getVersionTask = new UserAuthorityGetVersionTask();
        }
        return getVersionTask;
    }

    public ListSubAuthoritiesTask findSubAuthorities() {
        // A new task on each call, so each refresh is submitted and finishes on its own.
        return new ListSubAuthoritiesTask();
    }

    public ListSlicesTask findSlices() {
        return new ListSlicesTask();
    }

    public void submitTask(Task task) {
        taskThread.submit(task);
    }
}
