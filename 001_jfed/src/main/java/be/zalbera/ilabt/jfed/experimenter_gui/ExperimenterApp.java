/*
 * Runs the experimenter GUI as a Guice-injected JavaFX application: init() adds the bindings, then
 * start() reads the request RSpec file named by the startup parameter, shows an empty tabbed main
 * window and asks the user to log in. After a successful login the user's slices are fetched
 * through the HighLevelController, and only then is the create-slice dialog opened with the RSpec.
 * Each ExperimentViewController added to the shared observable map gets a tab from the map's
 * listener, and the first one also brings the ribbon above the tabs. Closing the window, a missing
 * parameter and a failed login all end in exit().
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.ControlViewerRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.RspecViewerRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.SliceRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.UserLoginFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.cathive.fx.guice.GuiceApplication;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the experimenter GUI: logs the user in, reads the request RSpec named by the "rspec"
 * parameter (--rspec=file) and opens the dialog that starts an experiment with it. Each
 * experiment is shown in a tab of the main window.
 */
public class ExperimenterApp extends GuiceApplication {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimenterApp.class);

    @Inject
    private UserLoginFactory userLoginFactory;
    @Inject
    private DialogsFactory dialogsFactory;
    @Inject
    private HighLevelController hlc;
    @Inject
    private TaskThread taskThread;
    @Inject
    private StartupParameters startupParameters;
    /**
     * The same map instance that init() binds; adding a controller to it is what opens a tab in
     * start().
     */
    @Inject
    private ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers;
    @Inject
    private ExperimentActionsFactory experimentActionsFactory;
    @Inject
    private ExperimentTasksFactory experimentTasksFactory;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * The fields above are injected from the bindings added to this list, so the StartupParameters
     * built from the command line and a fresh empty map become the instances start() reads.
     */
    @Override
    public void init(final List<Module> modules) throws Exception {
        modules.add(module(new StartupParameters(getParameters()), FXCollections.observableHashMap()));
    }

    /** The experimenter GUI's bindings: its start parameters and the shown experiments by slice URN. */
    public static Module module(StartupParameters parameters, ObservableMap<GeniUrn, ExperimentViewController> controllers) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                // Bound to fixed instances rather than types, so every injection point gets the
                // same parameters and the same map; that is how the tab listener hears about
                // controllers added elsewhere.
                bind(StartupParameters.class).toInstance(parameters);
                bind(DialogsFactory.class).to(DialogsFactoryImpl.class);
                bind(new TypeLiteral<ObservableMap<GeniUrn, ExperimentViewController>>() { }).toInstance(controllers);
            }

            // Both providers take their value from the injected AuthorityList, so the model and
            // finder handed out belong to that list.
            @Provides
            AuthorityListModel authorityListModel(AuthorityList authorityList) {
                return authorityList.getAuthorityListModel();
            }

            @Provides
            AuthorityFinder authorityFinder(AuthorityList authorityList) {
                return authorityList.finder();
            }
        };
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Without the parameter there is nothing to start, so an error dialog names the expected
        // option and the program exits before any window is shown.
        String rspecFile = startupParameters.getValue(StartupParameters.PARAM_RSPEC);
        if (rspecFile == null) {
            JFDialogs.create().title("No request RSpec").message("Start with --" + StartupParameters.PARAM_RSPEC + "=<request RSpec file>").showError();
            exit();
            return;
        }
        // The whole file is read as UTF-8 text before the window opens; an unreadable path throws
        // out of start().
        RequestRspecSource request = new RequestRspecSource(new String(Files.readAllBytes(Paths.get(rspecFile)), StandardCharsets.UTF_8), ModelRspecType.FX);

        TabPane tabs = new TabPane();
        BorderPane root = new BorderPane(tabs);
        // Only additions are handled: each new controller gets its own tab, which is selected at
        // once, and its experiment controller gets the main window as parent window.
        experimentViewControllers.addListener((MapChangeListener<GeniUrn, ExperimentViewController>) change -> {
            if (change.wasAdded()) {
                ExperimentViewControllerTab tab = new ExperimentViewControllerTab(change.getValueAdded());
                tabs.getTabs().add(tab);
                tabs.getSelectionModel().select(tab);
                change.getValueAdded().getExperimentController().setParentWindow(stage);
                // The ribbon is created with the first added experiment only; later experiments
                // reuse it, since its tabs follow whichever experiment tab is selected.
                if (root.getTop() == null) {
                    root.setTop(createRibbon(tabs));
                }
            }
        });
        stage.setTitle("Experimenter");
        stage.setScene(new Scene(root, 900, 600));
        // Closing the main window ends the whole process through exit(), not only the stage.
        stage.setOnCloseRequest(e -> exit());
        stage.show();

        // When the callback reports no successful login the program exits; otherwise the slice
        // lookup below starts.
        userLoginFactory.showUserLogin(false, stage, successfulLogin -> {
            if (!successfulLogin) {
                exit();
                return;
            }
            // the dialog offers the user's active slices for reuse, so they are fetched first
            HighLevelController.Task findSlices = hlc.findSlices();
            // The callback ignores failure and state, so the create-slice dialog opens whether or
            // not finding slices worked; runLater puts the dialog on the JavaFX thread whatever
            // thread runs the callback.
            findSlices.addCallback((task, failure, state) -> Platform.runLater(() -> dialogsFactory.showCreateSliceDialog(request)));
            hlc.submitTask(findSlices);
        });
    }

    /** The ribbon's tabs act on the experiment of the selected experiment tab. */
    private TabPane createRibbon(TabPane experimentTabs) {
        // Recomputed whenever the selected experiment tab changes; it casts the tab's content, so
        // every tab in experimentTabs must hold an ExperimentViewController, and it is null when
        // no tab is selected.
        ObjectBinding<ExperimentViewController> selected = Bindings.createObjectBinding(() -> {
            Tab tab = experimentTabs.getSelectionModel().getSelectedItem();
            return tab == null ? null : (ExperimentViewController) tab.getContent();
        }, experimentTabs.getSelectionModel().selectedItemProperty());
        TabPane ribbon = new TabPane();
        // Each ribbon tab's active controller is bound rather than set, so switching experiment
        // tabs retargets both ribbon tabs with no further code.
        for (SliceRibbonTab ribbonTab : Arrays.asList(new RspecViewerRibbonTab(dialogsFactory, experimentActionsFactory, experimentTasksFactory),
                new ControlViewerRibbonTab(dialogsFactory, experimentActionsFactory, experimentTasksFactory))) {
            ribbonTab.activeExperimentViewControllerProperty().bind(selected);
            ribbon.getTabs().add(ribbonTab);
        }
        return ribbon;
    }

    /**
     * Order: the task thread is asked to stop first, then JavaFX is shut down, and System.exit(0)
     * ends the JVM even if other non-daemon threads are still running.
     */
    public void exit() {
        LOG.info("Close was requested. Trying to terminate");
        taskThread.requestStop();
        Platform.exit();
        System.exit(0);
    }
}
