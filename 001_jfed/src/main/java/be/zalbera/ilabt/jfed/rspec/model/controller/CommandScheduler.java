package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the commands of one barrier segment at their starting time, measured on a clock that can be
 * started, paused, set and rewound. Each command runs on its own daemon thread.
 */
public class CommandScheduler {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CommandScheduler");
        t.setDaemon(true);
        return t;
    });

    private final ExperimentBarrierSegment barrierSegment;
    private final List<ExperimentCommand> commands = new ArrayList<>();
    private final Map<ExperimentCommand, ScheduledFuture<?>> pending = new HashMap<>();
    private final List<Thread> running = new ArrayList<>();
    private long elapsed = 0;
    private long runningSince = -1;

    public CommandScheduler(ExperimentBarrierSegment barrierSegment) {
        this.barrierSegment = barrierSegment;
    }

    public synchronized void startTime() {
        if (runningSince >= 0) return;
        runningSince = System.currentTimeMillis() - elapsed;
        for (ExperimentCommand c : commands) schedule(c);
    }

    public synchronized void stopTime() {
        if (runningSince < 0) return;
        elapsed = System.currentTimeMillis() - runningSince;
        runningSince = -1;
        for (ScheduledFuture<?> f : pending.values()) f.cancel(false);
        pending.clear();
    }

    /** Commands that should have started before t and did not are marked skipped. */
    public synchronized void setElapsedTime(long t) {
        boolean wasRunning = runningSince >= 0;
        stopTime();
        elapsed = t;
        for (ExperimentCommand c : new ArrayList<>(commands)) {
            if (!c.isStarted() && c.getStartingTime().toMillis() < t) {
                c.setSkipped(true);
                c.setStarted(true);
                c.setFinished(true);
            }
        }
        if (wasRunning) startTime();
    }

    /** Stops the clock at 0 and stops the commands that are still running. */
    public synchronized void rewind() {
        stopTime();
        elapsed = 0;
        for (Thread t : running) t.interrupt();
        running.clear();
    }

    public synchronized void addCommand(ExperimentCommand c) {
        commands.add(c);
        if (runningSince >= 0) schedule(c);
    }

    public synchronized void deleteCommand(ExperimentCommand c) {
        commands.remove(c);
        ScheduledFuture<?> f = pending.remove(c);
        if (f != null) f.cancel(false);
    }

    public void unregister() {
        rewind();
    }

    private void schedule(ExperimentCommand c) {
        if (c.isStarted() || pending.containsKey(c)) return;
        long delay = Math.max(0, c.getStartingTime().toMillis() - (System.currentTimeMillis() - runningSince));
        pending.put(c, TIMER.schedule(() -> launch(c), delay, TimeUnit.MILLISECONDS));
    }

    private synchronized void launch(ExperimentCommand c) {
        if (pending.remove(c) == null) return;
        Thread t = new Thread(c, "command " + c.getTag() + " on " + c.getNodeUniqueID());
        t.setDaemon(true);
        running.add(t);
        t.start();
    }
}
