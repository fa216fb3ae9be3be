/*
 * Keeps, for each component manager, two advertisements that can be fetched from its aggregate
 * manager: one listing all resources and one listing only available ones. Each Resources holds one
 * volatile RspecSource that stays null until a RefreshAdvertisementTask succeeds. That task runs
 * on the shared daemon pool, lists resources with the matching available flag, builds the model
 * and stores the result. Callers start a fetch with refreshAdvertisement, then either watch the
 * returned JavaFX Task or read getAdvertisementRspecSource later.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi;

import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;

/** A component manager with its advertisements (all resources and available resources). */
public class ComponentManagerInfo {
    /**
     * Daemon threads, so a fetch that is still running does not keep the JVM from exiting; the
     * cached pool makes a new thread when all are busy, so fetches do not wait for each other.
     */
    private static final ExecutorService FETCHER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "advertisement fetch");
        t.setDaemon(true);
        return t;
    });

    private final SfaAuthority authority;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory;
    private final Resources allResources = new Resources(false);
    private final Resources availableResources = new Resources(true);

    public ComponentManagerInfo(SfaAuthority authority, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory) {
        this.authority = authority;
        this.amFactory = amFactory;
    }

    public SfaAuthority getAuthority() {
        return authority;
    }

    public Resources getAllResources() {
        return allResources;
    }

    public Resources getAvailableResources() {
        return availableResources;
    }

    /** One advertisement of the component manager; null until a fetch has succeeded. */
    public class Resources {
        private final boolean available;
        /**
         * Volatile because it is written on a fetch thread and read from other threads, such as
         * the JavaFX thread.
         */
        private volatile RspecSource advertisementRspecSource;

        Resources(boolean available) {
            this.available = available;
        }

        public RspecSource getAdvertisementRspecSource() {
            return advertisementRspecSource;
        }

        /** Starts fetching the advertisement from the aggregate manager. */
        public RefreshAdvertisementTask refreshAdvertisement() {
            RefreshAdvertisementTask task = new RefreshAdvertisementTask();
            FETCHER.submit(task);
            return task;
        }

        /** Fetches and parses the advertisement; it is stored before the task reports success. */
        public class RefreshAdvertisementTask extends Task<RspecSource> {
            @Override
            protected RspecSource call() throws Exception {
                // A fake authority has no aggregate manager to ask, so the task fails at once and
                // the stored advertisement stays as it was.
                if (authority.isFake()) {
                    throw new IllegalStateException("No aggregate manager is known for " + authority.getName());
                }
                RspecSource source = new RspecSource(amFactory.create(authority).listResources(available), ModelRspecType.FX);
                // Asking for the model here does that work on the fetch thread, and an exception
                // from it fails the task before the field is set.
                source.getModelRspec();
                advertisementRspecSource = source;
                return source;
            }
        }
    }
}
