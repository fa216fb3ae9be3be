/*
 * Creates Runnables for the ribbon. One stops an experiment by deleting its slice at each of the
 * slice's authorities; the other writes the experiment's RSpec, or its node logins, to a file the
 * user picks. Both return early on a negative answer or a cancelled chooser. The stop action hands
 * its work to the experiment controller as an ExperimentTask, whose run logs a failure and marks
 * the experiment FAILED.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTask;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Makes the actions the ribbon runs on an experiment. */
@Singleton
public class ExperimentActionsFactory {
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory;

    @Inject
    public ExperimentActionsFactory(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory) {
        this.amFactory = amFactory;
    }

    /**
     * After the user confirms, deletes the experiment's slivers at every testbed. The experiment
     * stays marked as deleting (so it cannot be renewed or stopped again) unless the deletion fails.
     */
    public Runnable createStopExperimentAction(Window owner, ExperimentController experimentController) {
        return () -> {
            Experiment experiment = experimentController.getExperiment();
            // Closing the confirmation without choosing counts as No.
            ButtonType answer = JFDialogs.create().owner(owner).title("Stop experiment").masthead("Stop experiment " + experiment.getName() + "?")
                    .message("All resources of this experiment will be released. This cannot be undone.")
                    .buttonTypes(ButtonType.YES, ButtonType.NO).showConfirm().orElse(ButtonType.NO);
            if (answer != ButtonType.YES) {
                return;
            }
            // Set on the calling thread before submitting, so the flag is already set when the
            // task starts.
            experiment.setDeleting(true);
            experimentController.submitExperimentTask(new ExperimentTask(experiment) {
                @Override
                protected void execute() {
                    Slice slice = experiment.getSlice();
                    try {
                        // Deletes the slice URN at one authority after another; an exception at
                        // one stops the loop, so the later authorities are not asked.
                        for (SfaAuthority authority : slice.getAuthorities()) {
                            amFactory.create(authority).delete(slice.getUrn());
                        }
                    } catch (RuntimeException e) {
                        // The flag is reset on the JavaFX thread, and the exception is rethrown so
                        // that ExperimentTask.run still logs it and marks the experiment FAILED.
                        Platform.runLater(() -> experiment.setDeleting(false));
                        throw e;
                    }
                    // Reached only when every authority's delete returned. The slivers are cleared
                    // here and the manifest is cleared on the JavaFX thread, which makes the view
                    // fall back to the request RSpec.
                    slice.getSlivers().clear();
                    Platform.runLater(() -> slice.manifestRspecProperty().set(null));
                }
            });
        };
    }

    /**
     * Asks for a file and saves the experiment's RSpec in it (the manifest once there is one, else
     * the request), or with loginInfoOnly the SSH logins of its nodes, one line each.
     */
    public Runnable createSaveManifestAction(ExperimentViewController experimentViewController, boolean loginInfoOnly) {
        return () -> {
            Experiment experiment = experimentViewController.getExperiment();
            Window window = experimentViewController.getScene().getWindow();
            // A missing slice counts as no manifest.
            RspecSource manifest = experiment.getSlice() == null ? null : experiment.getSlice().getManifestRspec();
            RspecSource rspec = manifest != null ? manifest
                    : experiment.getNewRequestRspecSource() != null ? experiment.getNewRequestRspecSource() : experiment.getExistingRequestRspecSource();
            // Login lines come only from the manifest, so with loginInfoOnly a request RSpec is
            // not enough; an experiment with only a request can be saved as RSpec but not as login
            // info.
            if (rspec == null || (loginInfoOnly && manifest == null)) {
                JFDialogs.create().owner(window).title("Nothing to save").message("The experiment has no " + (loginInfoOnly ? "nodes to log in to" : "RSpec") + " yet.").showInformation();
                return;
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(loginInfoOnly ? "Save node login info" : "Save experiment");
            // For an experiment named exp1, this suggests exp1-login.txt or exp1.rspec.
            fileChooser.setInitialFileName(experiment.getName() + (loginInfoOnly ? "-login.txt" : ".rspec"));
            File file = fileChooser.showSaveDialog(window);
            if (file == null) {
                return;
            }
            // Whenever loginInfoOnly holds, manifest is non-null here because of the check above.
            String content = loginInfoOnly ? loginInfo((FXModelRspec) manifest.getModelRspec()) : rspec.getStringRspec().getXmlString();
            try {
                // Written as UTF-8, replacing any existing content of the file.
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                JFDialogs.create().owner(window).title("Could not save").showException(e);
            }
        };
    }

    /**
     * One line per login service, prefixed by the node's client id, so a node with two logins
     * gives two lines and a node with none gives no line.
     */
    private static String loginInfo(FXModelRspec manifest) {
        StringBuilder sb = new StringBuilder();
        for (FXRspecNode node : manifest.getNodes()) {
            for (RspecLoginService login : node.getLoginServices()) {
                sb.append(node.getClientId()).append(": ").append(login.getSshCommand()).append('\n');
            }
        }
        return sb.toString();
    }
}
