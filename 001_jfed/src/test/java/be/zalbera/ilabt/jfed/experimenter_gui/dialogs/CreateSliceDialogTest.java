/*
 * Builds CreateSliceDialog on the FX thread with a HighLevelController, an EasyModel and an
 * AuthorityList, and checks its defaults through its package-visible fields. StartupParameters are
 * made from a stub Application.Parameters, and the URI test checks them without any dialog. The
 * reuse test blocks the TaskThread with a latch to show that the dialog does not wait for the
 * authority's answer.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.StartupParameters;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import org.junit.Test;

/** The dialog's defaults from the start parameters and the model, those parameters, and reusing an active slice. Needs a display (Xvfb). */
public class CreateSliceDialogTest {
    /** A slice_duration of 100 days or more selects the longest duration in the list (99 days), and the model's projects keep their order. */
    @Test
    public void longDefaultDurationIsCappedToTheList() throws Exception {
        // Set before the AuthorityList below is built; tb names a directory that does not exist
        // yet inside a new temporary one.
        System.setProperty("testbed.dir", new File(Files.createTempDirectory("testbed").toFile(), "tb").getPath());
        FxTestSupport.start();
        AuthorityList authorityList = new AuthorityList();
        GeniUrn alice = GeniUrn.parse("urn:publicid:IDN+testbed.local+user+alice");
        GeniUserProvider users = new GeniUserProvider();
        // Alice's user gets the authority the finder picks for her URN when creating slivers.
        users.setLoggedInGeniUser(new GeniUser(null, null, alice, authorityList.finder().findByUrn(alice, AuthorityFinder.Purpose.CREATE_SLIVER)));
        EasyModel easyModel = new EasyModel();
        easyModel.getSubAuthorityNames().addAll(Arrays.asList("zeta", "alpha"));
        // 150 days in minutes is 150 × 24 × 60 = 216000, beyond the longest choice of 99 days.
        StartupParameters parameters = parameters(Collections.emptyList(), Collections.singletonMap(StartupParameters.PARAM_SLICE_DURATION, Integer.toString(150 * 24 * 60)));
        RequestRspecSource request = new RequestRspecSource("<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\"/>", ModelRspecType.FX);
        CreateSliceDialog dialog = FxTestSupport.fx(() -> new CreateSliceDialog(request, new HighLevelController(users, easyModel, new TaskThread()), users, easyModel,
                FXCollections.observableHashMap(), null, authorityList.getAuthorityListModel(), authorityList.finder(), parameters));

        assertEquals(Integer.valueOf(99), dialog.daysComboBox.getSelectionModel().getSelectedItem());
        // The dialog must not reorder the model's own list: zeta stays first there.
        assertEquals(Arrays.asList("zeta", "alpha"), easyModel.getSubAuthorityNames());
        // The box's items start with alpha, so the dialog shows the projects in an order of its
        // own.
        assertEquals("alpha", dialog.subAuthComboBox.getItems().get(0));
    }

    private static StartupParameters parameters(List<String> raw, Map<String, String> named) {
        // getRaw and getUnnamed give the same list, and getNamed gives the map, so one call can
        // test either way of passing parameters.
        return new StartupParameters(new Application.Parameters() {
            @Override
            public List<String> getRaw() {
                return raw;
            }

            @Override
            public List<String> getUnnamed() {
                return raw;
            }

            @Override
            public Map<String, String> getNamed() {
                return named;
            }
        });
    }

    /** A value of a jfed: start URI may hold an encoded '&'. */
    @Test
    public void startUriValueKeepsAnEncodedAmpersand() {
        // %26 stands for an encoded '&', so the pair is not split there, and '+' stays a literal
        // plus; only the bare '&' separates slice_duration.
        StartupParameters parameters = parameters(Collections.singletonList("jfed:password=a%26b=c+d&slice_duration=200"), Collections.emptyMap());
        assertEquals("a&b=c+d", parameters.getValue(StartupParameters.PARAM_LOGIN_PASSWORD));
        assertEquals("200", parameters.getValue(StartupParameters.PARAM_SLICE_DURATION));
        // The "=c+d" part stays in the password's value, so no parameter named b appears.
        assertFalse(parameters.contains("b"));
    }

    /** An active slice is reused whatever its name, and while the authority's answer is awaited the UI goes on. */
    @Test
    public void existingSliceIsReusedOnceTheAuthorityAnswers() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        FxTestSupport.start();
        AuthorityList authorityList = new AuthorityList();
        GeniUserProvider users = FxTestSupport.loggedInAlice(authorityList);
        EasyModel easyModel = new EasyModel();
        GeniUrn urn = GeniUrn.parse("urn:publicid:IDN+testbed.local:demo+slice+my-exp");
        // Puts a slice named my-exp in the model, expiring an hour from now, so the dialog can
        // find it when asked for that name.
        easyModel.getOrCreateSlice(urn, Instant.now().plus(1, ChronoUnit.HOURS));
        TaskThread taskThread = new TaskThread();
        CountDownLatch busy = new CountDownLatch(1);
        // This first task waits on the latch, so every later task on the thread queues behind it.
        taskThread.submit(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        ObservableMap<GeniUrn, ExperimentViewController> started = FXCollections.observableHashMap();
        ExperimentViewControllerFactory factory = new ExperimentViewControllerFactory(null, null, null) {
            @Override
            public ExperimentViewController createExperimentViewController(Experiment experiment) {
                return null;
            }
        };
        RequestRspecSource request = new RequestRspecSource("<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\"/>", ModelRspecType.FX);
        CreateSliceDialog dialog = FxTestSupport.fx(() -> new CreateSliceDialog(request, new HighLevelController(users, easyModel, taskThread), users, easyModel,
                started, factory, authorityList.getAuthorityListModel(), authorityList.finder(), parameters(Collections.emptyList(), Collections.emptyMap())));
        FxTestSupport.fx(() -> dialog.nameTextField.setText("my-exp"));
        // Posted with runLater so the test thread is free to check the state while the start runs.
        Platform.runLater(() -> dialog.checkAndStartExperiment(null));
        try {
            // Runs on the FX thread after the start has returned; the authority's answer is still
            // queued behind the blocked task, so nothing is started yet.
            assertFalse(FxTestSupport.fx(() -> started.containsKey(urn)));
        } finally {
            // Released in finally so the task thread is not left blocked when the assertion fails.
            busy.countDown();
        }
        // Once the queue moves on, the existing slice is reused under its URN.
        assertTrue(FxTestSupport.waitFor(() -> started.containsKey(urn)));
    }
}
