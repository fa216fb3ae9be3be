/*
 * Drives the controller view through its ControllerController on the JavaFX thread and checks how
 * commands in barrier segments are timed: run in turn, skipped, started from a chosen segment,
 * rerun, rewound, moved to another node, and refused deletion while running. One sshd and one user
 * provider are set up once for the class and shared by every test. Each test builds its own model
 * and view with show, adds commands with add, and polls with await until the timing has reached
 * the state it checks.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel.CommandEditorMode;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerBarrierSegment;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The controller view on two nodes that are SSH logins on 127.0.0.1 (Apache MINA sshd), under a display. */
public class ControllerTest {
    /**
     * Started in setUp and stopped in tearDown, so every test in the class talks to the same
     * server.
     */
    private static SshServer sshd;
    /**
     * Holds Alice with the private key whose public half is the only one the server accepts; the
     * same provider goes to every model and node factory.
     */
    private static final GeniUserProvider users = new GeniUserProvider();

    @BeforeClass
    public static void setUp() throws Exception {
        // A fresh RSA key pair is made each run, so no key material is kept with the test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        users.setLoggedInGeniUser(new GeniUser(null, keys.getPrivate(), new GeniUrn("testbed.local", "user", "alice"), null));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Logins are accepted only with the public half of the key pair made above, whatever the
        // user name.
        sshd.setPublickeyAuthenticator((user, key, session) -> key.equals(keys.getPublic()));
        // Each exec request runs under /bin/sh -c, so a command such as "sleep 0.5; echo one" runs
        // as a small shell script.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
        FxTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // stop(true) stops the server at once instead of waiting for open sessions to close.
        sshd.stop(true);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Tries the condition on the FX thread up to 300 times, 50 ms apart, so roughly 15 seconds
        // in all before giving up.
        for (int i = 0; i < 300 && !fx(condition::getAsBoolean); i++) Thread.sleep(50);
        // A final check turns a timeout into a failed assertion instead of a silent pass.
        assertTrue(fx(condition::getAsBoolean));
    }

    private static String output(ExperimentCommand c) {
        // Gives the first output entry's text, or "" when the command never ran, as with a skipped
        // command.
        return c.getOutputCollection().isEmpty() ? "" : c.getOutputCollection().iterator().next().getOutput();
    }

    /** A shown controller view on nodes n1 and n2, with one barrier segment. */
    private static ControllerUI show(CommandEditorMode mode) throws Exception {
        // Both nodes log in with SSH keys as alice on the local server's port, so every command
        // really runs through sshd.
        String login = "<services><login authentication=\"ssh-keys\" hostname=\"127.0.0.1\" port=\"" + sshd.getPort() + "\" username=\"alice\"/></services>";
        FXModelRspec rspec = new FXModelRspec("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"manifest\">"
                + "<node client_id=\"n1\">" + login + "</node><node client_id=\"n2\">" + login + "</node></rspec>");
        // The model and the view are JavaFX objects, so they are built and shown on the FX thread.
        return fx(() -> {
            ControllerModel model = new ControllerModel(rspec, mode, users, null, new ControllerNodeFactory(users, null, null));
            ControllerUI ui = new ControllerUI(model, new ControllerController(new JFedGuiPreferences()));
            Stage stage = new Stage();
            stage.setScene(new Scene(ui, 800, 500));
            stage.show();
            return ui;
        });
    }

    private static ExperimentCommand add(ControllerUI ui, String node, ExperimentBarrierSegment b, long start, String command) throws Exception {
        return fx(() -> {
            ui.getController().addCommand(command, node, b.getOrderNumber(), new Timestamp(start), new Timestamp(0), command);
            // Relies on addCommand appending the new command to the end of the node's command
            // list.
            return ui.getModel().getRspecNode(node).getCommands().get(ui.getModel().getRspecNode(node).getCommands().size() - 1);
        });
    }

    private static List<ExperimentBarrierSegment> segments(ControllerUI ui) {
        // A freshly shown view has one segment; each addBarrierSegment call adds the next one at
        // the end of this list.
        return ui.getModelRspec().getBarrierSegments();
    }

    @Test
    public void runsTheCommandsOfEachBarrierSegmentInTurnOverSsh() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        ExperimentCommand first = add(ui, "n1", segments(ui).get(0), 0, "sleep 0.5; echo one");
        // The second command sits in the second segment, so it may only start once the first
        // segment's sleep has ended.
        ExperimentCommand second = add(ui, "n2", segments(ui).get(1), 100, "echo two");
        fx(() -> { ui.getController().startTime(); return null; });
        await(() -> segments(ui).get(1).isCompleted() && ui.getModel().isStopped());
        assertEquals("one\n", output(first));
        assertEquals("two\n", output(second));
        // The first command sleeps 500 ms, so a start of the second more than 400 ms after the
        // first shows that the barrier held it back.
        assertTrue(first.getOutputCollection().iterator().next().getStartTime() + 400 < second.getOutputCollection().iterator().next().getStartTime());

        fx(() -> { ui.getController().instantCommand("now", "echo instant", List.of("n1", "n2")); return null; });
        // Splitting with limit -1 keeps empty trailing pieces, so a length of 3 means "instant"
        // was echoed exactly twice, once by each node.
        await(() -> ((TextArea) ui.lookup(".text-area")).getText().split("instant\n", -1).length == 3);
    }

    @Test
    public void skippingASegmentSkipsItsCommandsAndRunsTheNextUntilRewound() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        // Planned 60 s into the first segment, so it is still waiting when time is moved past it.
        ExperimentCommand late = add(ui, "n1", segments(ui).get(0), 60000, "echo late");
        ExperimentCommand next = add(ui, "n2", segments(ui).get(1), 0, "echo next");
        fx(() -> { ui.getController().startTime(); return null; });
        await(() -> ui.getModel().isStarted());
        // Jumping to 61 s in the first segment passes the late command's start, so it is skipped
        // and the segment ends without running it.
        fx(() -> { ui.getController().setElapsedTime(61000, segments(ui).get(0)); return null; });
        await(() -> next.isFinished());
        assertTrue(late.isSkipped());
        assertEquals("", output(late));
        assertEquals("next\n", output(next));

        // Time is stopped before rewinding; the rewind clears the skipped and started flags and
        // puts elapsed time back to 0.
        fx(() -> { ui.getController().stopTime(); ui.getController().rewindTime(); return null; });
        assertFalse(late.isSkipped() || next.isStarted());
        assertEquals(0, ui.getModel().getElapsedTime());
    }

    @Test
    public void startingFromASegmentRunsTheNextOnceItCompletes() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        add(ui, "n1", segments(ui).get(0), 0, "true");
        ExperimentCommand next = add(ui, "n2", segments(ui).get(1), 0, "echo next");
        // Elapsed time is placed at the start of the first segment before timing starts, so the
        // run begins there.
        fx(() -> { ui.getController().setElapsedTime(0, segments(ui).get(0)); ui.getController().startTime(); return null; });
        await(() -> next.isFinished() && ui.getModel().isStopped());
        assertEquals("next\n", output(next));
    }

    @Test
    public void startAfterAFinishedRunRunsItAgainFromTheFirstSegment() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        ExperimentCommand first = add(ui, "n1", segments(ui).get(0), 0, "true");
        ExperimentCommand second = add(ui, "n2", segments(ui).get(1), 0, "true");
        fx(() -> { ui.getController().startTime(); return null; });
        await(() -> second.isFinished() && ui.getModel().isStopped());
        fx(() -> { ui.getController().startTime(); return null; });
        // Each run adds one output entry, so two entries on the first command show that the second
        // start ran again from the first segment.
        await(() -> first.getOutputCollection().size() == 2 && second.isFinished() && ui.getModel().isStopped());
        assertEquals(2, second.getOutputCollection().size());
    }

    @Test
    public void editingACommandMovesItToItsNewNodeAndTime() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        ExperimentCommand c = add(ui, "n1", segments(ui).get(0), 60000, "echo edited");
        fx(() -> { ui.getController().startTime(); return null; });
        await(() -> ui.getModel().isStarted());
        // The replacement keeps the segment but names n2 and a start of 0, so the command that was
        // waiting for 60 s runs at once on n2.
        fx(() -> { ui.getController().updateCommand(c, new ExperimentCommand("t", "n2", c.getBarrierSegmentOrderNumber(), "echo edited", new Timestamp(0), new Timestamp(0))); return null; });
        await(c::isFinished);
        assertEquals("edited\n", output(c));
        assertEquals(List.of(c), ui.getModel().getRspecNode("n2").getCommands());
        assertTrue(ui.getModel().getRspecNode("n1").getCommands().isEmpty());
    }

    @Test
    public void segmentsAreDeletedOnlyWithoutStartedCommandsAndTimingGoesOnAfterwards() throws Exception {
        ControllerUI ui = show(CommandEditorMode.ONLINE_EDITOR);
        ExperimentBarrierSegment first = segments(ui).get(0);
        ExperimentCommand running = add(ui, "n1", first, 0, "sleep 1");
        fx(() -> { ui.getController().startTime(); return null; });
        await(running::isStarted);
        // The first segment holds a command that has started, so this deletion is refused.
        fx(() -> { ui.getController().deleteBarrierSegment(first); return null; });
        assertTrue(segments(ui).contains(first));
        await(first::isCompleted);

        // the last segment, which is the current one, is deleted: later commands go to past segments
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        ExperimentBarrierSegment last = segments(ui).get(1);
        // Elapsed time is moved into the last segment before it is deleted, so the first segment
        // is in the past when the next command is added.
        fx(() -> { ui.getController().setElapsedTime(0, last); ui.getController().deleteBarrierSegment(last); return null; });
        ExperimentCommand past = add(ui, "n2", first, 0, "echo past");
        // A command added to a segment that has already been passed is marked skipped straight
        // away.
        assertTrue(past.isSkipped());
        fx(() -> { ui.getModel().stopTime(); return null; });
        assertTrue(ui.getModel().isStopped());
    }

    @Test
    public void theViewOfADeletedSegmentIsReleased() throws Exception {
        ControllerUI ui = show(CommandEditorMode.OFFLINE_EDITOR);
        fx(() -> { ui.getController().addBarrierSegment(); return null; });
        // Weak references let the garbage collector reclaim a segment view; two are expected, one
        // per segment.
        List<WeakReference<Node>> views = fx(() -> ui.lookupAll("*").stream().filter(n -> n instanceof ControllerBarrierSegment).map(n -> new WeakReference<>(n)).collect(Collectors.toList()));
        assertEquals(2, views.size());
        // The zoom after the deletion makes the view redraw its segments.
        fx(() -> { ui.getController().deleteBarrierSegment(segments(ui).get(1)); ui.getController().zoomIn(); return null; });
        // Collection can take several tries, so up to 50 rounds of GC, 100 ms apart, are allowed
        // before checking.
        for (int i = 0; i < 50 && views.stream().filter(v -> v.get() != null).count() > 1; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertEquals(1, views.stream().filter(v -> v.get() != null).count());
    }

    @Test
    public void loadedCommandsOfAMissingSegmentKeepNewSegmentNumbersApart() throws Exception {
        FXModelRspec rspec = new FXModelRspec("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\"><node client_id=\"n1\"/></rspec>");
        // The loaded command names segment order number 1 on n1 before any model exists.
        rspec.getNodes().get(0).getCommands().add(new ExperimentCommand("t", "n1", 1, "true", new Timestamp(0), new Timestamp(0)));
        ControllerUI ui = fx(() -> new ControllerUI(new ControllerModel(rspec, CommandEditorMode.OFFLINE_EDITOR, users, null,
                new ControllerNodeFactory(users, null, null)), new ControllerController(new JFedGuiPreferences())));
        fx(() -> { ui.getController().addBarrierSegment(); ui.getController().addBarrierSegment(); return null; });
        // The segment the model starts with plus the two added ones.
        assertEquals(3, segments(ui).size());
        // New segments must get order numbers different from the first segment's, even with a
        // loaded command already using a number.
        assertNotEquals(segments(ui).get(0).getOrderNumber(), segments(ui).get(1).getOrderNumber());
        assertNotEquals(segments(ui).get(0).getOrderNumber(), segments(ui).get(2).getOrderNumber());
    }

    @Test
    public void anOfflineEditorFollowsTheZoomWithoutAnEdge() throws Exception {
        ControllerUI ui = show(CommandEditorMode.OFFLINE_EDITOR);
        // A command planned at 8 s gives the timeline some length to zoom over.
        add(ui, "n1", segments(ui).get(0), 8000, "true");
        fx(() -> { ui.getController().zoomIn(); ui.getController().resetZoom(); return null; });
        // After zooming in and back, an offline editor still reports itself offline.
        assertFalse(ui.onlineProperty().get());
    }
}
