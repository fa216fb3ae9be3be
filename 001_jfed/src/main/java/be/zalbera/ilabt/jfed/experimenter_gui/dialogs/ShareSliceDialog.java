/*
 * Asks for a user URN in a text dialog and parses it. If the URN names a user resource, it submits
 * a share task for the experiment with that URN; otherwise it shows an error and submits nothing.
 * Cancelling does nothing. The prompt text shows a sample URN built from the logged-in user's
 * top-level authority.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

/** Asks for the URN of a user and makes that user a member of the experiment's slice. */
public class ShareSliceDialog {
    private final TextInputDialog dialog = new TextInputDialog();
    private final ExperimentController experimentController;
    private final ExperimentTasksFactory experimentTasksFactory;

    ShareSliceDialog(Window parentWindow, ExperimentController experimentController, ExperimentTasksFactory experimentTasksFactory, GeniUserProvider geniUserProvider,
                     HighLevelController hlc, TasksWindow tasksWindow) {
        this.experimentController = experimentController;
        this.experimentTasksFactory = experimentTasksFactory;
        dialog.initOwner(parentWindow);
        dialog.setTitle("Share experiment");
        dialog.setHeaderText("Share slice " + experimentController.getExperiment().getName() + " with another user");
        dialog.setContentText("User URN:");
        // Reads the logged-in user during construction, so a user must already be logged in when
        // the dialog is created.
        dialog.getEditor().setPromptText("urn:publicid:IDN+" + geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedTopLevelAuthority() + "+user+name");
    }

    public void showDialog() {
        dialog.showAndWait().ifPresent(text -> {
            // Surrounding whitespace is trimmed before parsing. A null from parse is rejected in
            // the same way as a URN of another resource type.
            GeniUrn userUrn = GeniUrn.parse(text.trim());
            if (userUrn == null || !"user".equals(userUrn.getResourceType())) {
                // The error quotes the text as entered, before the trim.
                JFDialogs.create().title("Share experiment").message("'" + text + "' is not a user URN").showError();
                return;
            }
            experimentController.submitExperimentTaskGenerator(experimentTasksFactory.createShareSliceTaskGenerator(experimentController, userUrn));
        });
    }
}
