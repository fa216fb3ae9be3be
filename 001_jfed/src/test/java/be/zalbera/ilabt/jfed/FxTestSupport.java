package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/** Starts JavaFX once (run the tests under Xvfb), runs code on its thread, and logs in the test user. */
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
        return task.get(20, TimeUnit.SECONDS);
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

    /** Alice of the testbed stand-in, logged in with the certificate and key of alice.pem. */
    public static GeniUserProvider loggedInAlice(AuthorityList authorityList) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(FxTestSupport.class.getResource("/be/zalbera/ilabt/jfed/alice.pem").toURI())), StandardCharsets.US_ASCII);
        GeniUrn alice = GeniUrn.parse("urn:publicid:IDN+testbed.local+user+alice");
        GeniUserProvider users = new GeniUserProvider();
        users.setLoggedInGeniUser(new GeniUser(KeyUtil.readPemCertificate(pem), KeyUtil.readPemPrivateKey(pem, null), alice,
                authorityList.finder().findByUrn(alice, AuthorityFinder.Purpose.CREATE_SLIVER)));
        return users;
    }
}
