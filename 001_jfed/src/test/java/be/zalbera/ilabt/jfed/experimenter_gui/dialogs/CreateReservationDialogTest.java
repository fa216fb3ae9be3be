/*
 * Shows CreateReservationDialog on the FX thread, sets its time window through
 * StartEndDurationPane and checks the Experiment that OK hands to a stubbed view-controller
 * factory. It also runs EditorDialogsExample through the login dialog and on to a reservation at
 * the testbed. Open dialogs are found among the showing windows by their header text. Each test
 * instance gets its own views and experiments, which collect what the dialog creates.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditorDialogsExample;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.reservations.StartEndDurationPane;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

public class CreateReservationDialogTest {
    /**
     * Dialogs are found by this exact header, so it must match the text the dialog shows.
     */
    private static final String HEADER = "Reserve the resources of this experiment for a later time";
    private static final String LOGIN = "Log in with your certificate and private key (PEM file)";

    /**
     * The dialog puts each created slice's URN in this map; the tests check those keys.
     */
    private final ObservableMap<GeniUrn, ExperimentViewController> views = FXCollections.observableHashMap();
    /**
     * Filled by the stub factory in showDialog, one entry per reserved experiment.
     */
    private final List<Experiment> experiments = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before FX starts, so each run writes to a new empty home directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString()); // the example's experiment keeps its recovery file there
        FxTestSupport.start();
    }

    /** Shows the dialog to Alice on an empty request; the experiments it makes go to views and experiments. */
    private DialogPane showDialog() {
        GeniUserProvider users = new GeniUserProvider();
        // Alice's authority is testbed.local, so a reservation named resv1 becomes slice
        // urn:publicid:IDN+testbed.local+slice+resv1.
        users.setLoggedInGeniUser(new GeniUser(null, null, GeniUrn.parse("urn:publicid:IDN+testbed.local+user+alice"),
                new SfaAuthority(new GeniUrn("testbed.local", "authority", "sa"), "testbed.local", Collections.emptyMap(), "sa")));
        // Records each experiment and returns no view controller, so the tests see only what the
        // dialog builds.
        ExperimentViewControllerFactory factory = new ExperimentViewControllerFactory(null, null, null) {
            @Override
            public ExperimentViewController createExperimentViewController(Experiment experiment) {
                experiments.add(experiment);
                return null;
            }
        };
        RequestRspecSource rspec = new RequestRspecSource("<rspec type=\"request\"/>", ModelRspecType.FX);
        // showDialog returns while the dialog is still open, so the next line can find its pane
        // among the windows.
        new CreateReservationDialog(null, rspec, null, users, null, views, factory).showDialog();
        return dialog(HEADER);
    }

    /** The latest showing dialog with this header, or null (on the FX thread). */
    private static DialogPane dialog(String header) {
        // Only showing windows whose root is a DialogPane with this header count; reduce((a, b) ->
        // b) keeps the last match in window order.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane && header.equals(((DialogPane) r).getHeaderText())).map(r -> (DialogPane) r).reduce((a, b) -> b).orElse(null);
    }

    private static StartEndDurationPane pane(DialogPane dialogPane) {
        // The StartEndDurationPane is expected as the second child of the dialog's VBox content; a
        // layout change breaks this cast.
        return (StartEndDurationPane) ((VBox) dialogPane.getContent()).getChildren().get(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reservesTheChosenTimeWindow() throws Exception {
        StartEndDurationPane pane = fx(() -> {
            DialogPane dialogPane = showDialog();
            StartEndDurationPane p = pane(dialogPane);
            ((ComboBox<Integer>) p.lookup("#hoursComboBox")).setValue(5);
            // Choosing 5 hours makes the end exactly 5 hours after the start.
            assertEquals(Duration.ofHours(5), Duration.between(p.getStartDateTime(), p.getEndDateTime()));
            // an end more than 365 days after the start is brought back to 365 days
            p.getEndDatePicker().setValue(p.getStartDatePicker().getValue().plusDays(400));
            assertEquals(365, ChronoUnit.DAYS.between(p.getStartDateTime().toLocalDate(), p.getEndDateTime().toLocalDate()));
            // The days box follows the clamped window, showing its whole days (365 here).
            assertEquals(Integer.valueOf((int) Duration.between(p.getStartDateTime(), p.getEndDateTime()).toDays()), ((ComboBox<Integer>) p.lookup("#daysComboBox")).getValue());

            ((TextField) dialogPane.lookup("#nameTextField")).setText("resv1");
            ((Button) dialogPane.lookupButton(ButtonType.OK)).fire();
            return p;
        });
        // One OK press creates exactly one experiment.
        assertEquals(1, experiments.size());
        assertTrue(views.containsKey(GeniUrn.parse("urn:publicid:IDN+testbed.local+slice+resv1")));
        Experiment experiment = experiments.get(0);
        assertEquals("resv1", experiment.getName());
        // Requested times are the pane's local date-times in the system zone, cut down to whole
        // seconds.
        assertEquals(pane.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiment.getRequestedStartTime());
        assertEquals(pane.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiment.getRequestedEndTime());
    }

    /** The editor example logs in as the experimenter GUI does and opens this dialog through DialogsFactoryImpl; OK reserves at the testbed. */
    @Test
    public void exampleReservesThroughTheDialogsFactory() throws Exception {
        String rspec = new String(EditorDialogsExample.class.getResourceAsStream("example-editor-request.xml").readAllBytes(), StandardCharsets.UTF_8);
        // A file path, since the login dialog takes the PEM file's location as text.
        String pem = Paths.get(getClass().getResource("/be/zalbera/ilabt/jfed/alice.pem").toURI()).toString();
        Experiment experiment = fx(() -> {
            ObservableMap<GeniUrn, ExperimentViewController> reserved = EditorDialogsExample.reserve(new RequestRspecSource(rspec, ModelRspecType.FX));
            DialogPane login = dialog(LOGIN);
            ((TextField) login.lookup(".text-field")).setText(pem);
            ((Button) login.lookupButton(login.getButtonTypes().get(0))).fire();
            DialogPane dialogPane = dialog(HEADER);
            // A start tomorrow makes the reservation one for the future.
            pane(dialogPane).getStartDatePicker().setValue(LocalDate.now().plusDays(1));
            ((TextField) dialogPane.lookup("#nameTextField")).setText("resv2");
            ((Button) dialogPane.lookupButton(ButtonType.OK)).fire();
            return reserved.get(GeniUrn.parse("urn:publicid:IDN+testbed.local+slice+resv2")).getExperiment();
        });
        // The testbed answers asynchronously, so the test waits for the slice to reach
        // FUTURE_RESERVATION.
        assertTrue(FxTestSupport.waitFor(() -> experiment.getSliceState() == SliceState.FUTURE_RESERVATION));
    }

    /** On an RSpec without a channel the example skips the channel dialog and goes on to the login. */
    @Test
    public void exampleSkipsTheChannelDialogWithoutChannel() throws Exception {
        FXModelRspec rspec = new FXModelRspec("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\"><node client_id=\"n0\"/></rspec>");
        // showDialogs goes through runLater so the test thread can watch the windows it opens.
        Platform.runLater(() -> EditorDialogsExample.showDialogs(rspec));
        assertTrue(FxTestSupport.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof AdaptivePropertiesDialog)));
        // Hiding the properties dialog lets the example go on to the login.
        fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof AdaptivePropertiesDialog).findFirst().get().hide());
        assertTrue(FxTestSupport.waitFor(() -> dialog(LOGIN) != null));
        // Cancelling the login ends the example without logging in.
        fx(() -> ((Button) dialog(LOGIN).lookupButton(ButtonType.CANCEL)).fire());
    }

    /** A typed end date counts once Enter is pressed, and the Enter also presses OK. */
    @Test
    public void typedEndDateCountsOnEnter() throws Exception {
        LocalDate typed = LocalDate.now().plusDays(3);
        fx(() -> {
            DialogPane dialogPane = showDialog();
            ((TextField) dialogPane.lookup("#nameTextField")).setText("resv3");
            DatePicker end = pane(dialogPane).getEndDatePicker();
            // The date is written through the picker's own converter, so it matches the format the
            // picker parses.
            end.getEditor().setText(end.getConverter().toString(typed));
            Event.fireEvent(end, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The Enter also pressed OK, so the typed day is the reservation's end date.
        assertEquals(typed, LocalDate.ofInstant(experiments.get(0).getRequestedEndTime(), ZoneId.systemDefault()));
    }

    /** An emptied start date (field left) or an impossible end date (Enter) is not taken: both fields show the dates in force again, and OK reserves those. */
    @Test
    public void typedTextThatIsNoDateIsNotTaken() throws Exception {
        StartEndDurationPane pane = fx(() -> {
            DialogPane dialogPane = showDialog();
            ((TextField) dialogPane.lookup("#nameTextField")).setText("resv4");
            StartEndDurationPane p = pane(dialogPane);
            DatePicker start = p.getStartDatePicker();
            DatePicker end = p.getEndDatePicker();
            String startShown = start.getEditor().getText();
            String endShown = end.getEditor().getText();
            start.requestFocus();
            // Emptying the start and then moving focus to the end picker must put back the shown
            // start date.
            start.getEditor().setText("");
            end.requestFocus();
            assertEquals(startShown, start.getEditor().getText());
            // Day 99 cannot be a day or a month, so this text is no date.
            end.getEditor().setText("1/99/2026");
            Event.fireEvent(end, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            assertEquals(endShown, end.getEditor().getText());
            return p;
        });
        // The Enter on the end picker also pressed OK, so the reservation holds the start and end
        // in force.
        assertEquals(pane.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiments.get(0).getRequestedStartTime());
        assertEquals(pane.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiments.get(0).getRequestedEndTime());
    }

    /** A duration fixed with the boxes loses its invalid style, and the boxes keep the 365-day limit. */
    @Test
    @SuppressWarnings("unchecked")
    public void durationBoxesKeepTheStyleAndLimit() throws Exception {
        fx(() -> {
            DialogPane dialogPane = showDialog();
            StartEndDurationPane p = pane(dialogPane);
            ComboBox<Integer> days = (ComboBox<Integer>) p.lookup("#daysComboBox");
            // An end the day before the start gives a negative duration and the invalid style.
            p.getEndDatePicker().setValue(p.getStartDatePicker().getValue().minusDays(1));
            assertTrue(days.getStyleClass().contains("invalid-duration"));
            // One day is a valid duration, so exactly one "-duration" style class remains:
            // valid-duration.
            days.setValue(1);
            assertEquals(Collections.singletonList("valid-duration"), days.getStyleClass().filtered(c -> c.endsWith("-duration")));
            days.setValue(365); // with the 2 hours still selected
            assertEquals(Duration.ofDays(365), Duration.between(p.getStartDateTime(), p.getEndDateTime()));
            // 365 days plus 2 hours would pass the limit, so the hours box falls back to 0.
            assertEquals(Integer.valueOf(0), ((ComboBox<Integer>) p.lookup("#hoursComboBox")).getValue());
            ((Button) dialogPane.lookupButton(ButtonType.CANCEL)).fire();
        });
    }
}
