/*
 * Injected singleton that builds one ExperimentController per experiment and passes it the shared
 * authority list and tasks factory. The new controller already listens to the experiment but has
 * not run start.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExperimentControllerFactory {
    private final ExperimentTasksFactory experimentTasksFactory;
    private final AuthorityList authorityList;

    @Inject
    public ExperimentControllerFactory(AuthorityList authorityList, ExperimentTasksFactory experimentTasksFactory) {
        this.authorityList = authorityList;
        this.experimentTasksFactory = experimentTasksFactory;
    }

    public ExperimentController createExperimentController(Experiment experiment) {
        return new ExperimentController(experiment, experimentTasksFactory, authorityList);
    }
}
