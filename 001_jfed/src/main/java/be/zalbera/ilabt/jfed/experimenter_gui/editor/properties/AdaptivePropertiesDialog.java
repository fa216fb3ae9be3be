/*
 * Builds a window for editing a node. It has a sliver type field, a tab pane with one tab per
 * interface followed by the adaptive tabs that apply, and Save and Cancel buttons. Adaptive tabs
 * load from the node once, and the tab set is rebuilt on every edit of the sliver type field. Save
 * checks each shown tab in order and stops at the first error. Only when every check passes does
 * it write the sliver type and save the interface tabs and the visible adaptive tabs into the
 * node. showDialog opens the pane in its own stage and blocks until the stage closes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Properties of a node: its sliver type, a tab per interface, and the adaptive tabs that apply to
 * the sliver type currently entered. Save checks every shown tab first and then saves them all.
 */
public class AdaptivePropertiesDialog extends BorderPane {
    private final FXRspecNode node;
    private final TextField sliverTypeField = new TextField();
    private final TabPane tabPane = new TabPane();
    private final List<PropertiesTab> propertiesTabs = new ArrayList<>();
    private final List<AdaptivePropertiesTab<FXRspecNode>> adaptiveTabs = new ArrayList<>();
    /**
     * Set to true only by a Save that passed every check. It stays false for Cancel or for closing
     * the window.
     */
    private boolean success = false;

    public AdaptivePropertiesDialog(ModelRspecEditor modelRspecEditor, FXRspecNode node) {
        this.node = node;
        sliverTypeField.setText(node.getSliverTypeName());
        node.getInterfaces().forEach(i -> propertiesTabs.add(new InterfacePropertiesTab(modelRspecEditor, node, i)));
        adaptiveTabs.add(new RoutableIPTab(this));
        adaptiveTabs.forEach(tab -> tab.load(node));

        sliverTypeField.textProperty().addListener(observable -> updateTabs());
        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
            // Calls onTabShown on an adaptive tab each time it becomes the selected tab. Interface
            // tabs get no such call.
            if (newTab instanceof AdaptivePropertiesTab) {
                ((AdaptivePropertiesTab<?>) newTab).onTabShown();
            }
        });
        // Runs once here so the first tab set already matches the loaded sliver type, before any
        // edit.
        updateTabs();

        Button saveButton = new Button("Save");
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> onSave());
        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        // Cancel only hides the window, so showDialog returns false.
        cancelButton.setOnAction(event -> getScene().getWindow().hide());
        HBox top = new HBox(8, new Label("Sliver type:"), sliverTypeField);
        HBox buttons = new HBox(8, saveButton, cancelButton);
        top.setPadding(new Insets(8));
        buttons.setPadding(new Insets(8));
        setTop(top);
        setCenter(tabPane);
        setBottom(buttons);
    }

    public String getCurrentSliverTypeName() {
        return sliverTypeField.getText();
    }

    private void updateTabs() {
        List<Tab> tabs = new ArrayList<>(propertiesTabs);
        // Interface tabs come first and are always present. Adaptive tabs follow in list order,
        // each only when its shouldBeVisible accepts the node.
        adaptiveTabs.stream().filter(tab -> tab.shouldBeVisible(node)).forEach(tabs::add);
        tabPane.getTabs().setAll(tabs);
    }

    private void onSave() {
        for (Tab tab : tabPane.getTabs()) {
            // The pane only ever holds tabs from the two lists, so the cast in the else branch
            // holds. A null result means the tab is valid.
            String error = tab instanceof PropertiesTab ? ((PropertiesTab) tab).validateConfiguration() : ((AdaptivePropertiesTab<?>) tab).validateConfiguration();
            if (error != null) {
                // Selects the failing tab before showing the error, so the user sees which tab is
                // at fault.
                tabPane.getSelectionModel().select(tab);
                JFDialogs.create().owner(this).title("Invalid properties").masthead("Invalid properties").message(error).showError();
                return;
            }
        }
        // Nothing is written before every shown tab has passed, so a failed Save writes nothing to
        // the node.
        node.setSliverTypeName(getCurrentSliverTypeName());
        propertiesTabs.forEach(PropertiesTab::save);
        // Visibility is checked again at save time, so adaptive tabs that are hidden now are not
        // saved, even though they were loaded.
        adaptiveTabs.stream().filter(tab -> tab.shouldBeVisible(node)).forEach(tab -> tab.save(node));
        success = true;
        getScene().getWindow().hide();
    }

    /** Blocks until the dialog closes; true when Save changed the node. */
    public boolean showDialog(Window owner) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle("Properties of " + node.getClientId());
        stage.setScene(new Scene(this, 520, 420));
        // showAndWait blocks until the stage closes, so success already holds the outcome of Save
        // when it is read.
        stage.showAndWait();
        return success;
    }
}
