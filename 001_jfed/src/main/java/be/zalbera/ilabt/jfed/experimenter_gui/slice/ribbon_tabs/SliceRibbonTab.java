/*
 * Base for ribbon tabs that act on one experiment view at a time. It holds the active experiment
 * view controller as an observable property that subclasses and group controllers listen to. It
 * also keeps the tab's style in step with the active experiment's slice state. On each change of
 * the active controller, it moves one weak slice-state listener from the old experiment to the new
 * one and schedules a style refresh.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public abstract class SliceRibbonTab extends RibbonTab {
    /**
     * Null until a controller is set, so listeners on it must handle null old and new values.
     */
    protected final ObjectProperty<ExperimentViewController> activeExperimentViewController = new SimpleObjectProperty<>();

    // Style updates are posted with Platform.runLater, so they run on the FX thread after the
    // current change has finished. This field keeps the listener alive for its weak wrapper.
    private final InvalidationListener sliceStateInvalidationListener = observable -> Platform.runLater(this::updateTabStyle);

    public SliceRibbonTab() {
        // Wrapped weakly so that an experiment's slice-state property does not keep this tab
        // reachable. The same wrapper instance is reused, so each removal matches the earlier
        // addition.
        WeakInvalidationListener weakSliceStateInvalidationListener = new WeakInvalidationListener(sliceStateInvalidationListener);

        activeExperimentViewControllerProperty().addListener(new ChangeListener<ExperimentViewController>() {
            @Override
            public void changed(ObservableValue<? extends ExperimentViewController> observable,
                                ExperimentViewController oldValue, ExperimentViewController newValue) {
                if (oldValue != null) {
                    oldValue.getExperiment().sliceStateProperty().removeListener(weakSliceStateInvalidationListener);
                }

                // Setting null schedules no refresh, so the tab keeps its last style.
                if (newValue != null) {
                    // The style is refreshed at once for the new experiment instead of waiting for
                    // its slice state to change and trigger the listener.
                    Platform.runLater(() -> updateTabStyle());

                    newValue.getExperiment().sliceStateProperty().addListener(weakSliceStateInvalidationListener);
                }
            }
        });
    }

    public ExperimentViewController getActiveExperimentViewController() {
        return activeExperimentViewController.get();
    }

    public void setActiveExperimentViewController(
            ExperimentViewController activeExperimentViewController) {
        this.activeExperimentViewController.set(activeExperimentViewController);
    }

    public ObjectProperty<ExperimentViewController> activeExperimentViewControllerProperty() {
        return activeExperimentViewController;
    }

    /**
     * Reads the slice state when it runs, not when the triggering event fired; without an active
     * controller by then it does nothing.
     */
    private void updateTabStyle() {
        ExperimentViewController controller = activeExperimentViewController.get();
        if (controller != null) {
            ExperimentViewControllerTab.TabStyle.updateTabStyle(this, controller.getExperiment().getSliceState());
        }
    }
}
