package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.reservations.StartEndDurationPane;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Duration;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

public class CreateReservationDialogTest {
    @BeforeClass
    public static void setUp() throws Exception {
        FxTestSupport.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reservesTheChosenTimeWindow() throws Exception {
        GeniUserProvider users = new GeniUserProvider();
        users.setLoggedInGeniUser(new GeniUser(null, null, GeniUrn.parse("urn:publicid:IDN+testbed.local+user+alice"),
                new SfaAuthority(new GeniUrn("testbed.local", "authority", "sa"), "testbed.local", Collections.emptyMap(), "sa")));
        ObservableMap<GeniUrn, ExperimentViewController> views = FXCollections.observableHashMap();
        List<Experiment> experiments = new ArrayList<>();
        ExperimentViewControllerFactory factory = new ExperimentViewControllerFactory(null, null, null) {
            @Override
            public ExperimentViewController createExperimentViewController(Experiment experiment) {
                experiments.add(experiment);
                return null;
            }
        };
        RequestRspecSource rspec = new RequestRspecSource("<rspec type=\"request\"/>", ModelRspecType.FX);

        StartEndDurationPane pane = fx(() -> {
            new CreateReservationDialog(null, rspec, null, users, null, views, factory).showDialog();
            DialogPane dialogPane = (DialogPane) Window.getWindows().stream().filter(Window::isShowing)
                    .filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get().getScene().getRoot();
            StartEndDurationPane p = (StartEndDurationPane) ((VBox) dialogPane.getContent()).getChildren().get(1);
            ((ComboBox<Integer>) p.lookup("#hoursComboBox")).setValue(5);
            assertEquals(Duration.ofHours(5), Duration.between(p.getStartDateTime(), p.getEndDateTime()));
            // an end more than 365 days after the start is brought back to 365 days
            p.getEndDatePicker().setValue(p.getStartDatePicker().getValue().plusDays(400));
            assertEquals(365, ChronoUnit.DAYS.between(p.getStartDateTime().toLocalDate(), p.getEndDateTime().toLocalDate()));
            assertEquals(Integer.valueOf((int) Duration.between(p.getStartDateTime(), p.getEndDateTime()).toDays()), ((ComboBox<Integer>) p.lookup("#daysComboBox")).getValue());

            ((TextField) dialogPane.lookup("#nameTextField")).setText("resv1");
            ((Button) dialogPane.lookupButton(ButtonType.OK)).fire();
            return p;
        });
        assertEquals(1, experiments.size());
        assertTrue(views.containsKey(GeniUrn.parse("urn:publicid:IDN+testbed.local+slice+resv1")));
        Experiment experiment = experiments.get(0);
        assertEquals("resv1", experiment.getName());
        assertEquals(pane.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiment.getRequestedStartTime());
        assertEquals(pane.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.SECONDS), experiment.getRequestedEndTime());
    }
}
