package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import javafx.application.Platform;
import javafx.scene.control.Tab;

/** The tab of the main window that holds an experiment's view; coloured by the slice state. */
public class ExperimentViewControllerTab extends Tab {
    public ExperimentViewControllerTab(ExperimentViewController experimentViewController) {
        super(experimentViewController.getExperiment().getName(), experimentViewController);
        Experiment experiment = experimentViewController.getExperiment();
        // The state may change off the FX thread, so the restyle is deferred to it.
        experiment.sliceStateProperty().addListener(o -> Platform.runLater(() -> TabStyle.updateTabStyle(this, experiment.getSliceState())));
        // Initial colour; the listener only fires on later changes.
        TabStyle.updateTabStyle(this, experiment.getSliceState());
    }

    public static class TabStyle {
        private TabStyle() { }

        /** Green when ready, red when failed or expired, yellow while busy. */
        public static void updateTabStyle(Tab tab, SliceState sliceState) {
            // Any other state, including null, is yellow.
            String color = sliceState == SliceState.READY ? "#a6e3a1"
                    : sliceState == SliceState.FAILED || sliceState == SliceState.EXPIRED ? "#f38b8b" : "#f9e2af";
            tab.setStyle("-fx-background-color: " + color + ";");
        }
    }
}
