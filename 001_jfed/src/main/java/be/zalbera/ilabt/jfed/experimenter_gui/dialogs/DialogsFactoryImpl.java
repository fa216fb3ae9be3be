/*
 * Builds and shows the experimenter GUI's dialogs from one injected set of shared services. The
 * constructor only stores the fourteen injected dependencies. Each show method creates a fresh
 * dialog object, hands it the subset of those services it needs, and calls its showDialog at once,
 * so no dialog instance or dialog state is kept between calls. Because the class is a singleton
 * within its injector, every dialog receives the same service instances, including the one
 * observable map of experiment view controllers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.StartupParameters;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.collections.ObservableMap;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DialogsFactoryImpl implements DialogsFactory {
    private final TasksWindow tasksWindow;
    private final GeniUserProvider geniUserProvider;
    private final EasyModel easyModel;
    private final HighLevelController hlc;
    /**
     * Observable map keyed by GeniUrn, shared by reference with the create-slice and reservation
     * dialogs rather than copied.
     */
    private final ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers;
    private final ExperimentViewControllerFactory experimentViewControllerFactory;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final JFedGuiPreferences jFedPreferences;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory;
    private final TasksFactory tasksFactory;
    private final TaskService taskService;
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;
    private final StartupParameters startupParameters;

    /**
     * Assignment only: no dialog is built here, so each dialog and its layout are created lazily
     * on every show call.
     */
    @Inject
    public DialogsFactoryImpl(TasksWindow tasksWindow, GeniUserProvider geniUserProvider, EasyModel easyModel, HighLevelController hlc, ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers, ExperimentViewControllerFactory experimentViewControllerFactory, ExperimentTasksFactory experimentTasksFactory, JFedGuiPreferences jFedPreferences, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory, TasksFactory tasksFactory, TaskService taskService, AuthorityListModel authorityListModel, AuthorityFinder authorityFinder, StartupParameters startupParameters) {
        this.tasksWindow = tasksWindow;
        this.geniUserProvider = geniUserProvider;
        this.easyModel = easyModel;
        this.hlc = hlc;
        this.experimentViewControllers = experimentViewControllers;
        this.experimentViewControllerFactory = experimentViewControllerFactory;
        this.experimentTasksFactory = experimentTasksFactory;
        this.jFedPreferences = jFedPreferences;
        this.automaticAggregateManagerWrapperFactory = automaticAggregateManagerWrapperFactory;
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;
        this.authorityListModel = authorityListModel;
        this.authorityFinder = authorityFinder;
        this.startupParameters = startupParameters;
    }

    @Override
    public void showCreateSliceDialog(RequestRspecSource requestRspecSource) {
        // Unlike the other dialogs, this one takes no parent window. It is the only one that
        // receives the authority list model, the authority finder and the startup parameters.
        new CreateSliceDialog(requestRspecSource, hlc, geniUserProvider, easyModel, experimentViewControllers, experimentViewControllerFactory, authorityListModel, authorityFinder, startupParameters).showDialog();
    }

    @Override
    public void showRebootDialog(Window parentWindow, ExperimentController experimentController) {
        // The reboot, SSH-key, share and renew dialogs all act on an existing experiment through
        // its controller and the experiment task factory.
        new RebootDialog(parentWindow, experimentController, experimentTasksFactory, jFedPreferences, automaticAggregateManagerWrapperFactory).showDialog();
    }

    @Override
    public void showEditSshKeysDialog(Window parentWindow, ExperimentController experimentController) {
        // Also gets the user provider, model and preferences so the dialog can derive an initial
        // key when the model holds none.
        new EditSshKeysDialog(parentWindow, experimentController, experimentTasksFactory, geniUserProvider, easyModel, jFedPreferences, automaticAggregateManagerWrapperFactory).showDialog();
    }

    @Override
    public void showShareSliceDialog(Window parentWindow, ExperimentController experimentController) {
        // The only dialog here that receives the tasks window.
        new ShareSliceDialog(parentWindow, experimentController, experimentTasksFactory, geniUserProvider, hlc, tasksWindow).showDialog();
    }

    @Override
    public void showCreateReservationDialog(Window parentWindow, RequestRspecSource requestRspecSource) {
        // Shares the create-slice dialog's map and view-controller factory, but gets a parent
        // window and no authority services.
        new CreateReservationDialog(parentWindow, requestRspecSource, hlc, geniUserProvider, easyModel, experimentViewControllers, experimentViewControllerFactory).showDialog();
    }

    @Override
    public void showRenewSliceDialog(Window parentWindow, ExperimentController experimentController) {
        // Needs nothing beyond the parent window, the experiment controller and the task factory.
        new RenewSliceDialog(parentWindow, experimentController, experimentTasksFactory).showDialog();
    }
}
