/*
 * Builds a pane with labels for the slice and state and a list of nodes on top, and swaps its
 * centre between the read-only RSpec text and the controller UI. Changes to the slice, its state
 * and the slice's manifest all schedule update on the JavaFX thread. update rereads everything
 * from the experiment, so the shown data follows the latest RSpec. The switch methods only replace
 * the centre, and the is-visible checks compare it by identity.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Shows one experiment: its slice, state and expiration, its nodes with their SSH logins, and
 * the RSpec (the manifest once there is one, else the request).
 */
public class ExperimentViewController extends BorderPane {
    /**
     * The zone is needed because expiration dates are Instants, which have no date fields of their
     * own to format; the system zone shows them in local time.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final Experiment experiment;
    private final ExperimentController experimentController;
    private final Label sliceLabel = new Label();
    private final Label stateLabel = new Label();
    private final ListView<String> nodes = new ListView<>();
    private final TextArea rspec = new TextArea();
    private final ControllerUI controllerUi;

    /** Shows the raw view (the RSpec) first; the ribbon switches to the controller view. */
    public ExperimentViewController(Experiment experiment, ExperimentController experimentController, ControllerUI controllerUi) {
        this.experiment = experiment;
        this.experimentController = experimentController;
        this.controllerUi = controllerUi;
        stateLabel.setId("stateLabel");
        nodes.setPrefHeight(120);
        rspec.setEditable(false);
        VBox top = new VBox(4, sliceLabel, stateLabel, nodes);
        top.setPadding(new Insets(8));
        setTop(top);
        setCenter(rspec);
        // Listeners may fire on a background thread, so the refresh is posted to the JavaFX
        // thread.
        experiment.sliceStateProperty().addListener(o -> Platform.runLater(this::update));
        experiment.sliceProperty().addListener(o -> Platform.runLater(this::update));
        // The manifest property belongs to the slice, so its listener can only be added once the
        // experiment has a slice.
        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                experiment.getSlice().manifestRspecProperty().addListener(o -> Platform.runLater(ExperimentViewController.this::update));
            }
        };
        // Fills the view once at construction, before any change arrives.
        update();
    }

    private void update() {
        Slice slice = experiment.getSlice();
        sliceLabel.setText("Experiment " + experiment.getName() + (slice == null ? "" : " in slice " + slice.getUrnString()));
        stateLabel.setText("State: " + experiment.getSliceState()
                + (slice == null || slice.getExpirationDate() == null ? "" : "    expires " + FORMATTER.format(slice.getExpirationDate())));
        // Takes the manifest first, then the new request, then the existing request; when none
        // exists, the method stops after the labels and leaves the text and node list as they
        // were.
        RspecSource source = slice != null && slice.getManifestRspec() != null ? slice.getManifestRspec()
                : experiment.getNewRequestRspecSource() != null ? experiment.getNewRequestRspecSource() : experiment.getExistingRequestRspecSource();
        if (source == null) {
            return;
        }
        rspec.setText(source.getStringRspec().getXmlString());
        nodes.getItems().clear();
        // The cast relies on the source's model being the JavaFX implementation.
        for (FXRspecNode node : ((FXModelRspec) source.getModelRspec()).getNodes()) {
            // Each node becomes one row: its client id followed by every login. For client id
            // node0 with login user u, host h and port 22, the row is "node0   ssh u@h -p 22".
            StringBuilder sb = new StringBuilder(node.getClientId());
            for (RspecLoginService login : node.getLoginServices()) {
                sb.append("   ssh ").append(login.getUsername()).append('@').append(login.getHostname()).append(" -p ").append(login.getPort());
            }
            nodes.getItems().add(sb.toString());
        }
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public ExperimentController getExperimentController() {
        return experimentController;
    }

    public ControllerUI getControllerUi() {
        return controllerUi;
    }

    public boolean isControllerVisible() {
        return getCenter() == controllerUi;
    }

    public void switchToExperimentController() {
        setCenter(controllerUi);
    }

    public boolean isRawRspecVisible() {
        return getCenter() == rspec;
    }

    public void switchToRawView() {
        setCenter(rspec);
    }
}
