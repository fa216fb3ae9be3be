/*
 * Runs experiments through the real controller and task chain: a new experiment from the example
 * request, a restored slice whose reservation starts a second later, and a shell command run on a
 * node over SSH. setUp builds the shared factory once for the class with user.home and testbed.dir
 * inside a fresh temporary directory; each test starts its own experiment through the view
 * controller factory on the FX thread and polls its slice state. Experiments use distinct names,
 * so the slice URNs differ between tests.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModelFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.ProxyPreferencesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Experiments driven by their controllers against the testbed stand-in (kept in a temporary
 * directory); its nodes are SSH servers on 127.0.0.1. Needs a display (Xvfb) for JavaFX.
 */
public class ExperimentLifeCycleTest {
    /**
     * Creating a view controller from this factory starts the experiment.
     */
    private static ExperimentViewControllerFactory factory;
    /**
     * Shared so a test can reset an existing slice by URN and build a new experiment over it.
     */
    private static EasyModel easyModel;
    /**
     * Logged-in provider, also used for the SSH connection pool in the command test.
     */
    private static GeniUserProvider users;
    private static String request;

    @BeforeClass
    public static void setUp() throws Exception {
        // A fresh directory per run keeps earlier testbed and home state out of these tests.
        File tmp = Files.createTempDirectory("experiment").toFile();
        // Set before FX starts and before any jFed object is built, so everything created
        // afterwards sees the temporary paths.
        System.setProperty("testbed.dir", new File(tmp, "testbed").getPath());
        System.setProperty("user.home", tmp.getPath());
        FxTestSupport.start();
        AuthorityList authorityList = new AuthorityList();
        users = FxTestSupport.loggedInAlice(authorityList);
        easyModel = new EasyModel();
        HighLevelController hlc = new HighLevelController(users, easyModel, new TaskThread());
        ExperimentTasksFactory tasks = new ExperimentTasksFactory(users, easyModel, hlc, authorityList, new AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory());
        factory = new ExperimentViewControllerFactory(new ExperimentControllerFactory(authorityList, tasks),
                new ControllerModelFactory(users, new ProxyPreferencesManager(), new ControllerNodeFactory(users, null, null)), new JFedGuiPreferences());
        // The resource path is absolute, so the class used to look it up does not matter.
        request = new String(Files.readAllBytes(Paths.get(ExperimentViewController.class.getResource("/be/zalbera/ilabt/jfed/experimenter_gui/example-request.xml").toURI())), StandardCharsets.UTF_8);
    }

    /** Shows the experiment as the dialog does, on the FX thread. */
    private static void start(Experiment experiment) throws Exception {
        // The view controller itself is discarded; the experiment object carries the state the
        // tests check.
        FxTestSupport.fx(() -> factory.createExperimentViewController(experiment));
    }

    /**
     * Polls up to 300 times every 100 ms (about 30 s), then asserts the state.
     */
    private static void awaitState(Experiment experiment, SliceState state) throws InterruptedException {
        for (int i = 0; i < 300 && experiment.getSliceState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, experiment.getSliceState());
    }

    /** Start an experiment from the example RSpec: the slice is registered, provisioned, and its nodes answer SSH. */
    @Test
    public void newExperimentBecomesReady() throws Exception {
        // Named exp1, expiring two hours from now.
        Experiment experiment = new Experiment("exp1", null, new RequestRspecSource(request, ModelRspecType.FX), null, Instant.now().plus(2, ChronoUnit.HOURS), false);
        start(experiment);
        awaitState(experiment, SliceState.READY);

        // The slice URN is built from the experiment name under the testbed.local authority.
        assertEquals("urn:publicid:IDN+testbed.local+slice+exp1", experiment.getSlice().getUrnString());
        FXModelRspec manifest = (FXModelRspec) experiment.getSlice().getManifestRspec().getModelRspec();
        // Two nodes, and two slivers below, each login host on 127.0.0.1.
        assertEquals(2, manifest.getNodes().size());
        for (FXRspecNode node : manifest.getNodes()) {
            assertEquals("127.0.0.1", node.getLoginServices().get(0).getHostname());
        }
        assertEquals(2, experiment.getSlice().getSlivers().size());
    }

    /** Restoring a slice whose reservation starts later, without a new request: it waits, then tests (no provisioning without an RSpec). */
    @Test
    public void restoredFutureReservationIsTestedAtItsStart() throws Exception {
        Experiment first = new Experiment("exp2", null, new RequestRspecSource(request, ModelRspecType.FX), null, Instant.now().plus(2, ChronoUnit.HOURS), false);
        start(first);
        awaitState(first, SliceState.READY);

        // Built from the reset slice and a time one second ahead, with no request RSpec.
        Experiment restored = new Experiment(easyModel.resetSlice(first.getSlice().getUrn()), Instant.now().plusSeconds(1));
        start(restored);
        awaitState(restored, SliceState.READY);
        // Even without a request the restored experiment ends with a manifest.
        assertNotNull(restored.getSlice().getManifestRspec());
        assertTrue(restored.isReservationMade());
    }

    /** A command on a node runs through a shell, as on a testbed node: variables, arithmetic and ';'. */
    @Test
    public void commandOnNodeRunsInAShell() throws Exception {
        Experiment experiment = new Experiment("exp3", null, new RequestRspecSource(request, ModelRspecType.FX), null, Instant.now().plus(2, ChronoUnit.HOURS), false);
        start(experiment);
        awaitState(experiment, SliceState.READY);
        FXModelRspec manifest = (FXModelRspec) experiment.getSlice().getManifestRspec().getModelRspec();
        // In a shell this prints "hello-2" ($x is hello, $((1+1)) is 2), discards the date output
        // and prints "x", giving "hello-2\nx\n".
        ExperimentCommand command = new ExperimentCommand("t", "node0", 1, "x=hello; echo $x-$((1+1)); date +%s >/dev/null; echo x", new Timestamp(0), new Timestamp(0));
        // SSH connections are opened from the manifest's login services as the logged-in user.
        command.setSshConnectionProvider(new SshConnectionPool(new SimpleObjectProperty<>(manifest), users.getLoggedInGeniUser(), null));
        // run() is called on this thread and its first output is read as soon as it returns.
        command.run();
        assertEquals("hello-2\nx\n", command.getOutputCollection().iterator().next().getOutput());
    }
}
