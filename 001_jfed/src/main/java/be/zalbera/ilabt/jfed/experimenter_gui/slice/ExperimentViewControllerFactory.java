/*
 * Creates the experiment's controller, a controller UI whose command model is the experiment's
 * request RSpec, and the view that holds both, then starts the controller. Without a request
 * RSpec, the command model starts from an empty GENI v3 request.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModelFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Makes the view of an experiment with its controller, and starts the controller. */
@Singleton
public class ExperimentViewControllerFactory {
    /**
     * An empty request document, parsed into a fresh model when the experiment has no request
     * RSpec.
     */
    private static final String EMPTY_RSPEC = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\"/>";
    private final ExperimentControllerFactory experimentControllerFactory;
    private final ControllerModelFactory controllerModelFactory;
    private final JFedGuiPreferences jFedGuiPreferences;

    @Inject
    public ExperimentViewControllerFactory(ExperimentControllerFactory experimentControllerFactory, ControllerModelFactory controllerModelFactory, JFedGuiPreferences jFedGuiPreferences) {
        this.experimentControllerFactory = experimentControllerFactory;
        this.controllerModelFactory = controllerModelFactory;
        this.jFedGuiPreferences = jFedGuiPreferences;
    }

    public ExperimentViewController createExperimentViewController(Experiment experiment) {
        ExperimentController experimentController = experimentControllerFactory.createExperimentController(experiment);
        // The view is built before start, so its listeners are registered before the controller
        // changes any state.
        ExperimentViewController experimentViewController = new ExperimentViewController(experiment, experimentController, createControllerUi(experiment));
        experimentController.start();
        return experimentViewController;
    }

    /** The controller view; its commands are kept in the experiment's request RSpec. */
    private ControllerUI createControllerUi(Experiment experiment) {
        // The new request wins over the existing one, the same order the view uses when there is
        // no manifest.
        RequestRspecSource request = experiment.getNewRequestRspecSource() != null ? experiment.getNewRequestRspecSource() : experiment.getExistingRequestRspecSource();
        // The cast needs the request's model to be the JavaFX implementation; the commands are
        // edited in the model the request returns, and no copy is made here.
        FXModelRspec commands = request != null ? (FXModelRspec) request.getModelRspec() : new FXModelRspec(EMPTY_RSPEC);
        ControllerModel model = controllerModelFactory.createControllerModel(commands, ControllerModel.CommandEditorMode.ONLINE_EDITOR);
        model.setExperiment(experiment);
        return new ControllerUI(model, new ControllerController(jFedGuiPreferences));
    }
}
