/*
 * Drives the experiment ribbon, its Stop and Edit SSH keys dialogs, and the renew, reboot, share
 * and connectivity tasks end to end, checking both GUI state and what the aggregate manager
 * reports. setUp builds one chain of shared objects for the whole class: the user provider,
 * EasyModel, the tasks factory and the view controller factory. Each test starts its own
 * experiment under a distinct name, so slices from different tests do not collide. Helpers run
 * work on the FX thread through fx, poll for a slice state or a showing dialog, and fire dialog
 * buttons through Platform.runLater so the test thread stays free to keep polling.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModelFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.RspecViewerRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.parser.extensions.UserSpecWriter;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.ProxyPreferencesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

/** The experiment ribbon and its dialogs against the testbed stand-in (in a temporary directory). Needs a display (Xvfb). */
public class ExperimentRibbonTest {
    private static AuthorityList authorityList;
    private static GeniUserProvider users;
    private static EasyModel easyModel;
    private static ExperimentTasksFactory tasks;
    private static ExperimentViewControllerFactory factory;
    /**
     * The same factory instance is handed to the tasks factory and used directly by the tests to
     * ask the aggregate manager for status and users, so both sides act on one set of wrappers.
     */
    private static AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory = new AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory();
    /**
     * Example request RSpec text, read once in setUp; every experiment in this class is built from
     * it.
     */
    private static String request;

    /**
     * Runs once per class; all tests share the objects built here.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // A fresh temporary directory per run keeps testbed and home state from earlier runs out
        // of these tests.
        File tmp = Files.createTempDirectory("ribbon").toFile();
        // Both properties are set before FX starts and before any jFed object is built, so
        // everything created afterwards sees the temporary paths.
        System.setProperty("testbed.dir", new File(tmp, "testbed").getPath());
        System.setProperty("user.home", tmp.getPath());
        FxTestSupport.start();
        authorityList = new AuthorityList();
        users = FxTestSupport.loggedInAlice(authorityList);
        easyModel = new EasyModel();
        // The tasks factory and, below, the view controller factory get the same users, model and
        // authority list, so tasks run directly by a test and tasks started by the GUI work on the
        // same slices.
        tasks = new ExperimentTasksFactory(users, easyModel, new HighLevelController(users, easyModel, new TaskThread()), authorityList, amFactory);
        factory = new ExperimentViewControllerFactory(new ExperimentControllerFactory(authorityList, tasks),
                new ControllerModelFactory(users, new ProxyPreferencesManager(), new ControllerNodeFactory(users, null, null)), new JFedGuiPreferences());
        // Read through a URI from the test classpath and decoded as UTF-8.
        request = new String(Files.readAllBytes(Paths.get(ExperimentRibbonTest.class.getResource("/be/zalbera/ilabt/jfed/experimenter_gui/example-request.xml").toURI())), StandardCharsets.UTF_8);
    }

    /**
     * Creating the view controller on the FX thread is what starts the experiment here; the method
     * returns only after the slice reached READY, or fails the test.
     */
    private static ExperimentViewController readyExperiment(String name) throws Exception {
        // Expires two hours from now, long enough to outlast the test.
        Experiment experiment = new Experiment(name, null, new RequestRspecSource(request, ModelRspecType.FX), null, Instant.now().plus(2, ChronoUnit.HOURS), false);
        ExperimentViewController evc = fx(() -> factory.createExperimentViewController(experiment));
        awaitReady(experiment);
        return evc;
    }

    /** Collects garbage while waiting, so only strongly held listeners still react. */
    private static void awaitReady(Experiment experiment) throws Exception {
        for (int i = 0; i < 300 && experiment.getSliceState() != SliceState.READY; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertEquals(SliceState.READY, experiment.getSliceState());
        fx(() -> null); // let posted style and binding updates run
    }

    /** The showing dialog with this header, or null. */
    private static DialogPane dialog(String header) throws Exception {
        for (int i = 0; i < 50; i++) {
            DialogPane pane = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane && header.equals(((DialogPane) r).getHeaderText())).map(r -> (DialogPane) r).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * A new 2048-bit RSA pair on each call, so a key found at the testbed must come from this run.
     */
    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Finds the button type by its exact text; get() throws NoSuchElementException if the dialog
     * has no such button.
     */
    private static void press(DialogPane pane, String buttonText) {
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(buttonText)).findFirst().get();
        // Fired later on the FX thread and not awaited, so callers poll for the effect afterwards.
        Platform.runLater(() -> ((Button) pane.lookupButton(type)).fire());
    }

    /** The ribbon follows its experiment (restyled also after a GC, buttons enabled once ready); Stop releases the nodes at the testbed. */
    @Test
    public void ribbonFollowsExperimentAndStopReleasesIt() throws Exception {
        // The tab exists before the experiment, so the test sees it react to an experiment it was
        // given while still starting.
        RspecViewerRibbonTab tab = fx(() -> new RspecViewerRibbonTab(null, new ExperimentActionsFactory(amFactory), tasks));
        Experiment experiment = new Experiment("rib1", null, new RequestRspecSource(request, ModelRspecType.FX), null, Instant.now().plus(2, ChronoUnit.HOURS), false);
        ExperimentViewController evc = fx(() -> factory.createExperimentViewController(experiment));
        fx(() -> {
            tab.setActiveExperimentViewController(evc);
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(new TabPane(tab), evc)));
            stage.show();
            return stage;
        });
        // Looked up by id in the tab's content, which is in the shown scene after the fx block
        // above.
        Button restart = (Button) tab.getContent().lookup("#restartExperimentButton");
        Button stop = (Button) tab.getContent().lookup("#stopExperimentButton");
        // Not ready yet, so Restart must still be disabled.
        assertTrue(restart.isDisabled());
        awaitReady(experiment);
        // A reference tab styled by the same helper gives the expected READY style to compare
        // against.
        Tab ready = new Tab();
        ExperimentViewControllerTab.TabStyle.updateTabStyle(ready, SliceState.READY);
        assertEquals(ready.getStyle(), tab.getStyle());
        assertFalse(restart.isDisabled());

        // Stop asks for confirmation; the dialog's header carries the experiment name.
        Platform.runLater(stop::fire);
        press(dialog("Stop experiment rib1?"), "Yes");
        // Waits up to 100 × 100 ms (about 10 s) for the manifest to be cleared.
        for (int i = 0; i < 100 && experiment.getSlice().getManifestRspec() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(experiment.getSlice().getManifestRspec());
        // An empty status from the slice's first authority means no slivers are left there.
        assertTrue(amFactory.create(experiment.getSlice().getAuthorities().get(0)).status(experiment.getSlice().getUrn()).isEmpty());
        assertTrue(stop.isDisabled() && restart.isDisabled());
    }

    /** Edit SSH keys: invalid input keeps the dialog open; valid input closes it and the testbed's nodes get the keys. */
    @Test
    public void editSshKeysStaysOpenOnInvalidInputAndUpdatesNodes() throws Exception {
        // Edit SSH keys, first with text that is not XML, then with a valid user spec.
        ExperimentViewController evc = readyExperiment("rib2");
        // Shown through runLater so this thread is not held while the dialog opens.
        Platform.runLater(() -> new EditSshKeysDialog(null, evc.getExperimentController(), tasks, users, easyModel, new JFedGuiPreferences(), amFactory).showDialog());
        DialogPane editor = dialog("Edit SSH-keys");
        // The dialog's first text area holds the user-spec XML.
        TextArea xml = (TextArea) editor.lookup(".text-area");
        fx(() -> { xml.setText("no xml"); return null; });
        press(editor, "Edit SSH Keys");
        press(dialog("Cannot update SSH-keys!"), "OK");
        // After the error is dismissed, the editor window must still be showing.
        assertTrue(fx(() -> editor.getScene().getWindow().isShowing()));

        // Authorized-keys text is type, base64 body and optional comment separated by spaces;
        // later checks match on element [1], the base64 body, by containment.
        String key = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(newKeyPair().getPublic());
        String alice = users.getLoggedInGeniUser().getUserUrn().getValue();
        // One user spec for the logged-in user with exactly this key, written as XML by call().
        String text = new UserSpecWriter(Collections.singletonList(new UserSpec(alice, Collections.singletonList(key)))).call();
        fx(() -> { xml.setText(text); return null; });
        press(editor, "Edit SSH Keys");
        GeniUrn slice = evc.getExperiment().getSlice().getUrn();
        AutomaticAggregateManagerWrapper am = amFactory.create(evc.getExperiment().getSlice().getAuthorities().get(0));
        // Polls up to 50 × 100 ms until the first key of the first user at the testbed contains
        // the new key body.
        for (int i = 0; i < 50 && !am.getUsers(slice).get(0).getSshKey().get(0).contains(key.split(" ")[1]); i++) {
            Thread.sleep(100);
        }
        // Closed either way: detached from its scene or its window hidden.
        assertTrue(fx(() -> editor.getScene() == null || !editor.getScene().getWindow().isShowing()));
        UserSpec user = am.getUsers(slice).get(0);
        assertEquals(alice, user.getUrn());
        // One key only: the list at the testbed was replaced, not extended.
        assertEquals(1, user.getSshKey().size());
        assertTrue(user.getSshKey().get(0).contains(key.split(" ")[1]));
    }

    /** Renew: the tab and the recovery file show the new expiry. */
    @Test
    public void renewShowsTheNewExpiry() throws Exception {
        ExperimentViewController evc = readyExperiment("rib3");
        // Five hours, later than the two-hour expiry the experiment started with.
        Instant expiry = Instant.now().plus(5, ChronoUnit.HOURS);
        // run() is called on this thread; awaitReady then waits for the experiment to settle back
        // to READY.
        tasks.createRenewSliceTaskGenerator(evc.getExperimentController(), expiry).run();
        awaitReady(evc.getExperiment());
        // The label shows minutes in the system zone, e.g. an expiry at 14:37:52 local time
        // appears as "14:37", so seconds do not matter for the label check.
        String shown = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(expiry);
        assertTrue(((Label) evc.lookup("#stateLabel")).getText().endsWith("expires " + shown));
        // Compared as an exact Instant, so the stored expiry must keep full precision.
        assertEquals(expiry, new ExperimentRestoreInformation(evc.getExperiment().getSlice().getUrn()).getExpirationTime());
    }

    /** Restart: the nodes answer SSH again, and a following Update keeps the experiment READY. */
    @Test
    public void restartLeavesWorkingNodes() throws Exception {
        ExperimentViewController evc = readyExperiment("rib4");
        tasks.createRebootTaskGenerator(evc.getExperimentController()).run();
        awaitReady(evc.getExperiment());
        // The update task is also run on this thread and the state is checked as soon as run()
        // returns.
        tasks.createUpdateExperimentTask(evc.getExperiment()).run();
        assertEquals(SliceState.READY, evc.getExperiment().getSliceState());
    }

    /** With another user's login added by Edit SSH keys, the connectivity test passes: it tests the user's own logins only. */
    @Test
    public void connectivityTestSkipsOtherUsersLogins() throws Exception {
        ExperimentViewController evc = readyExperiment("rib5");
        GeniUrn slice = evc.getExperiment().getSlice().getUrn();
        // The users the testbed already holds for this slice, copied so bob can be added.
        List<UserSpec> specs = new ArrayList<>(amFactory.create(evc.getExperiment().getSlice().getAuthorities().get(0)).getUsers(slice));
        // Bob's private key is thrown away here, so no SSH login as bob could succeed.
        specs.add(new UserSpec("urn:publicid:IDN+testbed.local+user+bob", List.of(KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(newKeyPair().getPublic()))));
        tasks.createEditSshKeysTaskGenerator(evc.getExperimentController(), specs).run();
        // Setting TESTING by hand makes the experiment test again; awaitReady then requires that
        // test to end in READY.
        evc.getExperiment().setSliceState(SliceState.TESTING);
        awaitReady(evc.getExperiment());
    }

    /** Two ch.geni.net users: alice shares her slice with bob, Fetch lists bob's key, and reusing the slice with the members' keys lets bob log in. */
    @Test
    public void sliceMembersKeysReachTheNodes() throws Exception {
        // The shared provider's user is swapped for a ch.geni.net alice with the same certificate
        // and key; the finally block restores it so later tests keep the original user.
        GeniUser testbedAlice = users.getLoggedInGeniUser();
        GeniUrn alice = GeniUrn.parse("urn:publicid:IDN+ch.geni.net+user+alice"), bob = GeniUrn.parse("urn:publicid:IDN+ch.geni.net+user+bob");
        // The authority that handles ch.geni.net URNs for creating slivers.
        SfaAuthority geni = authorityList.finder().findByUrn(alice, AuthorityFinder.Purpose.CREATE_SLIVER);
        users.setLoggedInGeniUser(new GeniUser(testbedAlice.getCertificate(), testbedAlice.getPrivateKey(), alice, geni));
        try {
            KeyPair bobKeys = newKeyPair();
            GeniUrn bobSlice = GeniUrn.parse("urn:publicid:IDN+ch.geni.net+slice+bob1");
            // Bob's own slice, registered for bob, exists only so his public key gets onto a node
            // below.
            new UserAndSliceApiWrapper(geni).registerSlice(bobSlice, bob, Instant.now().plus(2, ChronoUnit.HOURS));
            AutomaticAggregateManagerWrapper am = amFactory.create(authorityList.getAuthorityListModel().getAuthorities().get(0));
            am.allocate(bobSlice, request, Instant.now().plus(2, ChronoUnit.HOURS));
            // Provisioning under username "bob" with bob's public key puts the key at the first
            // authority.
            am.provision(bobSlice, "bob", List.of(bobKeys.getPublic()));

            ExperimentViewController evc = readyExperiment("geni1");
            // Shares alice's slice geni1 with bob, making him a member.
            tasks.createShareSliceTaskGenerator(evc.getExperimentController(), bob).run();
            Platform.runLater(() -> new EditSshKeysDialog(null, evc.getExperimentController(), tasks, users, easyModel, new JFedGuiPreferences(), amFactory).showDialog());
            DialogPane editor = dialog("Edit SSH-keys");
            Platform.runLater(((Button) editor.lookup("#fetchSshKeysButton"))::fire);
            String bobKey = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(bobKeys.getPublic()).split(" ")[1];
            // Fetch runs asynchronously; waits until the editor text contains bob's key body.
            assertTrue(FxTestSupport.waitFor(() -> ((TextArea) editor.lookup(".text-area")).getText().contains(bobKey)));
            // Cancel leaves the keys at the testbed unchanged; the reuse below is what has to
            // bring bob's key to the nodes.
            press(editor, "Cancel");

            // A new experiment over the same slice URN, with the model's slice state reset.
            Experiment reused = new Experiment(easyModel.resetSlice(evc.getExperiment().getSlice().getUrn()), new RequestRspecSource(request, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), true, null);
            fx(() -> factory.createExperimentViewController(reused));
            awaitReady(reused);
            // The first node's login service for username "bob"; get() throws if the reused slice
            // gave bob no login.
            RspecLoginService login = ((FXModelRspec) reused.getSlice().getManifestRspec().getModelRspec()).getNodes().get(0).getLoginServices().stream()
                    .filter(l -> l.getUsername().equals("bob")).findFirst().get();
            // Connects as bob with his private key and disconnects at once; a refused login throws
            // and fails the test.
            SshConnectionPool.connect(new GeniUser(null, bobKeys.getPrivate(), bob, geni), login, 10_000).disconnect();
        } finally {
            users.setLoggedInGeniUser(testbedAlice);
        }
    }
}
