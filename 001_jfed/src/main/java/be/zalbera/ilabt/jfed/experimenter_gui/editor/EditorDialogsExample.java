package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterApp;
import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.StartupParameters;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.GlobalCMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.UserLoginFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.stage.Stage;

/**
 * Example of the editor dialogs: opens the properties of the first node (interfaces, routable
 * control IP) and the channel properties of the first channel, if there is one, on the RSpec file
 * named as argument (default: example-editor-request.xml), and prints what each saved and the
 * RSpec. Then it logs in and reserves the RSpec with the experimenter GUI's reservation dialog.
 */
public class EditorDialogsExample extends Application {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // With no argument, the bundled resource is read; otherwise the first argument is a file
        // path. Both are decoded as UTF-8.
        String xml = getParameters().getRaw().isEmpty()
                ? new String(getClass().getResourceAsStream("example-editor-request.xml").readAllBytes(), StandardCharsets.UTF_8)
                : new String(Files.readAllBytes(Paths.get(getParameters().getRaw().get(0))), StandardCharsets.UTF_8);
        showDialogs(new FXModelRspec(xml));
    }

    /** Opens the dialogs on the RSpec and prints what they give, as described above. */
    public static void showDialogs(FXModelRspec modelRspec) {
        // The RSpec must have at least one node; an empty node list throws here.
        FXRspecNode node = modelRspec.getNodes().get(0);
        // No owner window. The call blocks until the properties dialog closes.
        boolean saved = new AdaptivePropertiesDialog(new ModelRspecEditor(modelRspec), node).showDialog(null);
        System.out.println("Node " + node.getClientId() + " saved: " + saved + ", sliver type " + node.getSliverTypeName()
                + ", routable control IP " + node.getRoutableControlIp());
        // Printed after the dialog, so these are the saved values, or the loaded ones if nothing
        // was saved.
        node.getInterfaces().forEach(i -> i.getIpAddresses().forEach(ip -> System.out.println("  interface " + i.getClientId()
                + ": " + ip.getType() + " " + ip.getAddress() + " / " + ip.getNetmask())));

        AuthorityList authorityList = new AuthorityList();
        // The channel dialog gets a fresh, empty authority list.
        ChannelPropertiesDialogFactory channelDialogs = new ChannelPropertiesDialogFactory(authorityList, new JFedConfiguration(),
                new GlobalCMIManager(authorityList, new AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory()));
        if (!modelRspec.getChannels().isEmpty()) {
            FXRspecChannel channel = modelRspec.getChannels().get(0);
            saved = channelDialogs.showChannelPropertiesDialog(null, channel, modelRspec);
            System.out.println("Channel saved: " + saved + ", " + channel.getComponentName() + " (" + channel.getComponentId()
                    + ") at " + channel.getComponentManagerId());
        }

        // The printed XML and the request are both taken after the dialogs, so the reservation
        // includes their edits.
        System.out.println(modelRspec.toXml());
        reserve(new RequestRspecSource(modelRspec.toXml(), ModelRspecType.FX));
    }

    /**
     * Logs in as ExperimenterApp does, with its bindings, and opens its reservation dialog through
     * DialogsFactoryImpl.showCreateReservationDialog on the request. Prints the experiment the
     * dialog creates at each of its states, and keeps JavaFX running for it. Returns the
     * experiments by slice URN.
     */
    public static ObservableMap<GeniUrn, ExperimentViewController> reserve(RequestRspecSource request) {
        ObservableMap<GeniUrn, ExperimentViewController> experiments = FXCollections.observableHashMap();
        // The module gets this same map, so experiments created by the reservation dialog land in
        // it. The listener below is added before any dialog opens, so no addition is missed.
        Injector injector = Guice.createInjector(ExperimenterApp.module(new StartupParameters(NO_PARAMETERS), experiments));
        experiments.addListener((MapChangeListener<GeniUrn, ExperimentViewController>) change -> {
            if (change.wasAdded()) {
                // the experiment's tasks use the FX thread after the last dialog has closed
                Platform.setImplicitExit(false);
                Experiment experiment = change.getValueAdded().getExperiment();
                // each state once: a state set while the one before it is announced is seen first
                AtomicReference<SliceState> printed = new AtomicReference<>();
                Runnable print = () -> {
                    SliceState state = experiment.getSliceState();
                    // Prints only when the state differs from the last one printed. The first run
                    // prints unless the state is null.
                    if (printed.getAndSet(state) != state) {
                        System.out.println("Experiment " + experiment.getName() + " from " + experiment.getRequestedStartTime()
                                + " to " + experiment.getRequestedEndTime() + ": " + state);
                    }
                };
                // The listener only fires on later changes, so the state at the time of adding is
                // printed here.
                print.run();
                experiment.sliceStateProperty().addListener((observable, oldState, newState) -> print.run());
            }
        });
        injector.getInstance(UserLoginFactory.class).showUserLogin(false, null, loggedIn -> {
            // The reservation dialog opens only after a successful login. A failed login does
            // nothing more.
            if (loggedIn) {
                injector.getInstance(DialogsFactoryImpl.class).showCreateReservationDialog(null, request);
            }
        });
        // The map may still be empty on return. Entries appear when the reservation dialog's OK
        // succeeds.
        return experiments;
    }

    /** The experimenter GUI's start parameters: none (the example's argument is its RSpec file). */
    private static final Application.Parameters NO_PARAMETERS = new Application.Parameters() {
        @Override
        public List<String> getRaw() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getUnnamed() {
            return Collections.emptyList();
        }

        @Override
        public Map<String, String> getNamed() {
            return Collections.emptyMap();
        }
    };
}
