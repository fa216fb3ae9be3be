/*
 * Shows a non-modal dialog with a slice name and a start/end time pane. On OK, it checks the input
 * and, if the input is valid, builds an Experiment for the request RSpec over that time window. It
 * registers a view controller for the experiment in the caller's map under a slice URN. The URN is
 * formed from the logged-in user's top-level authority and the slice name. OK is caught by an
 * event filter, so invalid input shows an error and keeps the dialog open.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.reservations.StartEndDurationPane;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.time.ZoneId;

import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Reserves the resources of a request RSpec for a time window in the future: a new slice with
 * the name given, whose experiment is reserved now and provisioned at the start time.
 */
public class CreateReservationDialog {
    private final RequestRspecSource requestRspecSource;
    private final HighLevelController hlc;
    private final GeniUserProvider geniUserProvider;
    private final EasyModel easyModel;
    /**
     * The caller's map: a successful createReservation adds the new experiment's view controller
     * to it, keyed by slice URN.
     */
    private final ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers;
    private final ExperimentViewControllerFactory experimentViewControllerFactory;

    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final TextField nameTextField = new TextField();
    private final StartEndDurationPane startEndDurationPane = new StartEndDurationPane();

    public CreateReservationDialog(Window parentWindow, RequestRspecSource requestRspecSource, HighLevelController hlc,
                                   GeniUserProvider geniUserProvider, EasyModel easyModel,
                                   ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers,
                                   ExperimentViewControllerFactory experimentViewControllerFactory) {
        this.requestRspecSource = requestRspecSource;
        this.hlc = hlc;
        this.geniUserProvider = geniUserProvider;
        this.easyModel = easyModel;
        this.experimentViewControllers = experimentViewControllers;
        this.experimentViewControllerFactory = experimentViewControllerFactory;

        nameTextField.setId("nameTextField");
        dialog.initOwner(parentWindow);
        dialog.setTitle("Reserve resources");
        dialog.setHeaderText("Reserve the resources of this experiment for a later time");
        // getResource returns null if the CSS resource is missing, and toExternalForm would then
        // throw here while the dialog is being built.
        dialog.getDialogPane().getStylesheets().add(StartEndDurationPane.class.getResource("StartEndDurationPane.css").toExternalForm());
        dialog.getDialogPane().setContent(new VBox(8, new HBox(8, new Label("Slice name:"), nameTextField), startEndDurationPane));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // An event filter runs before the button's own handling, so consuming the event stops the
        // dialog from closing. When the event is not consumed, the dialog closes with OK.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            if (!createReservation()) {
                event.consume();
            }
        });
    }

    public void showDialog() {
        // show() returns at once; the reservation itself is made in the OK filter.
        dialog.show();
    }

    /** Returns false, after telling the user why, when the name or the time window is not valid. */
    private boolean createReservation() {
        String sliceName = nameTextField.getText();
        // The pane gives local date-times, and they are read in the system default zone. Example:
        // 10:00 local in a zone at UTC+2 becomes 08:00Z.
        Instant start = startEndDurationPane.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant();
        Instant end = startEndDurationPane.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant();
        String error = null;
        // The first character must be a letter or digit, followed by at most 18 letters, digits or
        // hyphens. Example: "exp-1" passes, while "-exp", an empty name and any 20-character name
        // fail.
        if (!sliceName.matches("[a-zA-Z0-9][a-zA-Z0-9-]{0,18}")) {
            error = "A slice name has 1 to 19 letters, digits and '-', and does not start with '-'.";
        } else if (!end.isAfter(start) || !end.isAfter(Instant.now())) {
            error = "The reservation must end after its start, and in the future.";
        }
        if (error != null) {
            // Returning false makes the OK filter consume the event, so the user can correct the
            // input.
            JFDialogs.create().owner(dialog.getDialogPane()).title("Reservation not made").message(error).showError();
            return false;
        }
        // Needs a logged-in user, whose top-level authority becomes the slice URN's authority.
        String authority = geniUserProvider.getLoggedInGeniUser().getUserAuthority().getUrn().getEncodedTopLevelAuthority();
        GeniUrn sliceUrn = GeniUrn.createGeniUrnFromEncodedParts(authority, "slice", sliceName);
        Experiment experiment = new Experiment(sliceName, null, requestRspecSource, start, end, false);
        // A put into the observable map notifies its listeners. An entry already stored under the
        // same slice URN is replaced.
        experimentViewControllers.put(sliceUrn, experimentViewControllerFactory.createExperimentViewController(experiment));
        return true;
    }
}
