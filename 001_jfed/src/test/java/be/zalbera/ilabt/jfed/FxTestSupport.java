package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/** Starts JavaFX once (run the tests under Xvfb) and runs code on its thread. */
public class FxTestSupport {
    public static void start() throws Exception {
        if (System.getProperty("testbed.dir") == null) {
            System.setProperty("testbed.dir", Files.createTempDirectory("testbed").toString());
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void fx(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits up to 10 s for the condition, checked on the FX thread. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (fx(condition::getAsBoolean)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
