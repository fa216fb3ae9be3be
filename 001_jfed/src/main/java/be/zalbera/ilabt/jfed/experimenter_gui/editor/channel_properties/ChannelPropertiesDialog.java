/*
 * Lets the user link a channel in the model RSpec to a channel advertised by a component manager,
 * using a pane loaded from FXML. The first combo lists the managers of testbeds with channel
 * support. Picking one fills the channel combo from that manager's advertisement, or starts a
 * background fetch when none is loaded yet; an overlay and progress bar follow that fetch while it
 * runs. Save copies the chosen channel's manager id, component id and name onto the edited channel
 * and sets the success flag, which the caller reads once the window has closed. Cancel only closes
 * the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.CMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.IOException;
import java.util.Comparator;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Dialog to edit the properties associated with a channel
 */
public class ChannelPropertiesDialog extends BorderPane {
    private static final String CHANNEL_PROPERTIES_DIALOG_FXML = "ChannelPropertiesDialog.fxml";
    private final FXRspecChannel channel;
    private final FXModelRspec modelRspec;
    private final JFedConfiguration config;
    private final AuthorityList authorityList;
    private final CMIManager cmiManager;


    /**
     * The fetch the overlay is showing; while it is non-null the overlay is visible. Only the task
     * that is still current clears it, so an older task that finishes late cannot hide the overlay
     * of a newer fetch.
     */
    private final ObjectProperty<ComponentManagerInfo.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>(null);


    @FXML private ComboBox<ComponentManagerInfo> componentManagerInfoComboBox;
    @FXML private ComboBox<Channel> channelComboBox;

    @FXML private ProgressBar advertisementFetchProgressBar;
    @FXML private VBox advertisementFetchOverlay;

    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    /**
     * Becomes true only when onSaveAction gets past its null check; isSuccess reads it after the
     * window closes.
     */
    private boolean success=false;

    ChannelPropertiesDialog(FXRspecChannel channel,
                            FXModelRspec modelRspec,
                            JFedConfiguration config,
                            AuthorityList authorityList,
                            CMIManager cmiManager) {
        this.channel = channel;
        this.modelRspec = modelRspec;
        this.config = config;
        this.authorityList = authorityList;
        this.cmiManager = cmiManager;


        // The pane is both root and controller, so loading injects the @FXML fields; every later
        // step uses those fields and must run after load.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(CHANNEL_PROPERTIES_DIALOG_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Only testbeds that report channel support are offered, in configuration order; for a new
        // channel that order is re-sorted below.
        for (JFedConfiguration.TestbedDescription testbedDescription : config.getTestbedDescriptions()) {
            if (testbedDescription.hasChannelSupport()) {
                componentManagerInfoComboBox.getItems().add(cmiManager.getComponentManagerInfo(testbedDescription.getUrn()));
            }
        }

        componentManagerInfoComboBox.setConverter(StringConverters.CMI_STRING_CONVERTER);
        channelComboBox.setConverter(StringConverters.CHANNEL_CONVERTER);

        // Registered before the preselection below, so that selecting a manager already fills the
        // channel list or starts a fetch.
        componentManagerInfoComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) obs -> updateChannels());

        advertisementFetchOverlay.visibleProperty().bind(activeRefreshTask.isNotNull());
        // Rebinds the progress bar whenever the active task changes; when the task is cleared the
        // bar is unbound and keeps its last value.
        activeRefreshTask.addListener(new ChangeListener<ComponentManagerInfo.Resources.RefreshAdvertisementTask>() {
            @Override
            public void changed(ObservableValue<? extends ComponentManagerInfo.Resources.RefreshAdvertisementTask> observable, ComponentManagerInfo.Resources.RefreshAdvertisementTask oldValue, ComponentManagerInfo.Resources.RefreshAdvertisementTask newValue) {
                if (oldValue != null) {
                    advertisementFetchProgressBar.progressProperty().unbind();
                }
                if (newValue != null) {
                    advertisementFetchProgressBar.progressProperty().bind(newValue.progressProperty());
                }
            }
        });

        if (channel.getComponentManagerId()!=null) {
            // this channel got here from an existing CM, so select that one
            ComponentManagerInfo currentCmi = cmiManager.getComponentManagerInfo(channel.getComponentManagerId());
            componentManagerInfoComboBox.setValue(currentCmi);
        } else {
            // A new channel defaults to the manager that already hosts the most nodes, with ties
            // broken by authority name; for example, A with 3 nodes, B with 0 and C with 3 give A,
            // C, B, and A is selected.
            componentManagerInfoComboBox.getItems().sort(
                    Comparator.comparing(this::getNumberOfNodesInRspec).reversed()
                            .thenComparing(cmi -> cmi.getAuthority().getName())

            );
            componentManagerInfoComboBox.getSelectionModel().selectFirst();
        }

        // Looks for the advertised channel with the same component id; if none matches, for
        // instance while the list is still empty during a fetch, the edited channel itself becomes
        // the value.
        if (channel.getComponentId()!=null) {
            // try to select the correct one in the combobox
            channelComboBox.setValue(
                    channelComboBox.getItems()
                            .stream()
                            .filter(ch -> ch.getComponentId().equals(channel.getComponentId()))
                            .findAny()
                            .orElse(channel)
            );
        }

    }

    /**
     * Counts nodes whose manager id equals this manager's authority URN; nodes without a manager
     * id never count. It is recomputed for each comparison during the sort.
     */
    private int getNumberOfNodesInRspec(ComponentManagerInfo cmi) {
        return modelRspec.getNodes()
                .filtered(node -> node.getComponentManagerId()!=null && node.getComponentManagerId().equals(cmi.getAuthority().getUrn()))
                .size();
    }

    /**
     * Prefers the full advertisement and falls back to the available-resources one. If neither has
     * been fetched, a fetch is started, and its success calls back here to fill the list.
     */
    private void updateChannels() {
        ComponentManagerInfo componentManagerInfo = componentManagerInfoComboBox.getSelectionModel().getSelectedItem();
        // With no manager selected the channel list is left as it is.
        if (componentManagerInfo!=null) {
            ComponentManagerInfo.Resources resources = componentManagerInfo.getAllResources();
            // The all-resources advertisement is preferred, and the available-resources one is
            // used only when the first has no source.
            if (resources.getAdvertisementRspecSource() == null) {
                resources = componentManagerInfo.getAvailableResources();
            }

            if (resources.getAdvertisementRspecSource()==null) {
                // no advertisement fetched yet for this CMI, so fetch
                onRefreshAdvertisementAction();
            } else {
                // store all channels in this combobox
                channelComboBox.getItems().setAll(resources.getAdvertisementRspecSource().getModelRspec().getChannels());
            }
        }
    }

    @FXML
    private void onRefreshAdvertisementAction() {
        ComponentManagerInfo componentManagerInfo = componentManagerInfoComboBox.getSelectionModel().getSelectedItem();
        // Only checked when assertions are enabled; updateChannels calls this only with a
        // selection.
        assert componentManagerInfo != null;

        // Always refreshes the all-resources advertisement, which updateChannels then prefers.
        ComponentManagerInfo.Resources.RefreshAdvertisementTask updateAdvTask = componentManagerInfo.getAllResources().refreshAdvertisement();
        // Set before the handlers are attached, so the overlay appears at once.
        activeRefreshTask.set(updateAdvTask);
        final EventHandler<WorkerStateEvent> removeOnFinished = event -> {
            // Identity check against this task, so a newer task that has been set since is left in
            // place.
            if (activeRefreshTask.get() == updateAdvTask) {
                activeRefreshTask.set(null);
            }
            // Only a successful fetch refills the list; after a failure or cancel, updateChannels
            // would start the next fetch at once, without end.
            if (event.getEventType() == WorkerStateEvent.WORKER_STATE_SUCCEEDED) {
                updateChannels();
            }
        };
        updateAdvTask.setOnSucceeded(removeOnFinished);
        updateAdvTask.setOnCancelled(removeOnFinished);
        // A failure first clears the task like the other outcomes, then reports the error only
        // while the pane is still in a scene, so no dialog opens after the window has gone.
        updateAdvTask.setOnFailed(event -> {
            removeOnFinished.handle(event);
            if (getScene() != null) {
                // A connectivity cause anywhere in the chain gives the message about the internet
                // connection and the proxy; any other error gives the generic message.
                if (isConnectivityException(updateAdvTask.getException())) {
                    JFDialogs.create().owner(this)
                            .message(String.format("A connectivity exception occurred while fetching the advertisement RSpec from %s.\n\n" +
                                            "Verify your internet connection, and consider enabling a proxy in the jFed Preferences.",
                                    componentManagerInfo.getAuthority().getName()))
                            .masthead("Fetching advertisement RSpec failed")
                            .title("Fetching advertisement RSpec failed")
                            .showException(updateAdvTask.getException());
                } else {
                    JFDialogs.create().owner(this)
                            .message(String.format("An error occurred while fetching the advertisement RSpec from %s.",
                                    componentManagerInfo.getAuthority().getName()))
                            .masthead("Fetching advertisement RSpec failed")
                            .title("Fetching advertisement RSpec failed")
                            .showException(updateAdvTask.getException());
                }
            }
        });
    }


    /**
     * Walks the cause chain until it ends; for example, an IOException caused by a
     * JFedConnectivityException returns true, and null returns false.
     */
    private static boolean isConnectivityException(Throwable t) {
        while (t != null) {
            if (  (t instanceof JFedConnectivityException)  ) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }


    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        // Without a selection an error is shown, the window stays open and success stays false.
        if (channelComboBox.getValue()==null) {
            JFDialogs.create().owner(this)
                    .message("Please select a channel from the dropdown list.")
                    .masthead("No channel selected.")
                    .showError();
            return;
        }

        Channel selectedChannel = channelComboBox.getValue();

        // Only these three fields are copied; everything else on the edited channel is left as it
        // was.
        channel.setComponentManagerId(selectedChannel.getComponentManagerId());
        channel.setComponentId(selectedChannel.getComponentId());
        channel.setComponentName(selectedChannel.getComponentName());

        success = true;

        // Closing the stage lets showAndWait in the factory return, and the factory then reads
        // success.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        // Cancel leaves the channel unchanged and success false.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    public boolean isSuccess() {
        return success;
    }
}
