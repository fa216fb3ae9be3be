package be.zalbera.ilabt.jfed.highlevel.controller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/** The background thread that runs submitted tasks one after another. */
@Singleton
public class TaskThread {
    /**
     * One thread, so tasks run in submission order and never in parallel. Daemon, so it does not
     * keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskThread");
        thread.setDaemon(true);
        return thread;
    });

    public void submit(Runnable task) {
        // After requestStop(), this throws RejectedExecutionException.
        executor.execute(task);
    }

    /** Interrupts the running task and drops the waiting ones. */
    public void requestStop() {
        executor.shutdownNow();
    }
}
