/*
 * Builds the ribbon tab for the raw RSpec view of an experiment. It loads its FXML with itself as
 * root and controller, and supplies the shared slice group controllers through a controller
 * factory. Selecting the tab switches the active view to the raw RSpec. Its two save buttons each
 * run a manifest save action for the active experiment view.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class RspecViewerRibbonTab extends SliceRibbonTab {
    private static final String RSPEC_VIEWER_RIBBON_TAB_FXML = "RspecViewerRibbonTab.fxml";

    /**
     * Kept for the save handlers. The tasks factory is needed only while the group controllers are
     * created during loading.
     */
    private final ExperimentActionsFactory experimentActionsFactory;

    @FXML private RibbonButton saveExperimentButton;
    @FXML private RibbonButton saveNodeLoginInfoButton;

    public RspecViewerRibbonTab(DialogsFactory dialogsFactory, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory) {
        this.experimentActionsFactory = experimentActionsFactory;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(RSPEC_VIEWER_RIBBON_TAB_FXML));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // Known group controllers are created wired to this tab, and any other class makes the
        // load fail.
        fxmlLoader.setControllerFactory(type -> {
            if (type == GenericSliceRibbonComponentGroupController.class) {
                return new GenericSliceRibbonComponentGroupController(this, experimentActionsFactory, experimentTasksFactory, dialogsFactory);
            } else if (type == AdvancedSliceRibbonComponentGroupController.class) {
                return new AdvancedSliceRibbonComponentGroupController(this, dialogsFactory);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + type.getName());
            }
        });

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        setOnSelectionChanged(event -> {
            // Switches only on selection and only when the raw view is not already showing. It
            // expects an active view controller to be set.
            if (isSelected() && !getActiveExperimentViewController().isRawRspecVisible()) {
                getActiveExperimentViewController().switchToRawView();
            }
        });
    }

    @SuppressWarnings("unused")
    @FXML
    public void onSaveExperimentAction() {
        experimentActionsFactory.createSaveManifestAction(getActiveExperimentViewController(), false).run();
    }

    @SuppressWarnings("unused")
    @FXML
    public void onSaveNodeLoginInfoAction() {
        // Differs from saving the experiment only by passing true instead of false as the save
        // action's flag.
        experimentActionsFactory.createSaveManifestAction(getActiveExperimentViewController(), true).run();
    }
}
