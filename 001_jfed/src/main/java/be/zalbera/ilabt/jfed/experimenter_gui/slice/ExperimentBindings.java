/*
 * Builds a flag that starts true and, once ExecuteOnNotNull fires for the experiment's slice
 * property, is bound on the JavaFX thread to whether that slice's manifest RSpec is null; until
 * runLater executes, it still reads true.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ExperimentBindings {

    public static BooleanProperty createManifestNotAvailableBinding(Experiment experiment) {
        BooleanProperty manifestNotAvailableProperty = new SimpleBooleanProperty(true);
        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                Platform.runLater(() -> manifestNotAvailableProperty.bind(experiment.getSlice().manifestRspecProperty().isNull()));
            }
        };
        return manifestNotAvailableProperty;
    }
}
