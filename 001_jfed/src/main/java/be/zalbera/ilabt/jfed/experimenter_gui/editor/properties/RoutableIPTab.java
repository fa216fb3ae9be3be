/*
 * Offers a single checkbox for whether a node asks for a routable control IP, as one tab of an
 * adaptive properties dialog. The constructor loads the layout with this object as controller.
 * load copies the node's flag into the checkbox and save writes it back. Whether the tab is shown
 * depends on the dialog's currently chosen sliver type, not on the node passed in.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutableIPTab extends AdaptivePropertiesTab<FXRspecNode> {
    private static final Logger LOG = LoggerFactory.getLogger(RoutableIPTab.class);
    private static final String ROUTABLE_IP_FXML = "RoutableIP.fxml";

    private final AdaptivePropertiesDialog adaptivePropertiesDialog;
    @FXML
    private CheckBox routableIPCheckbox;

    public RoutableIPTab(AdaptivePropertiesDialog adaptivePropertiesDialog) {
        super("Routable Control IP");
        this.adaptivePropertiesDialog = adaptivePropertiesDialog;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(ROUTABLE_IP_FXML));
        // The checkbox is injected during load, so load and save must not run if FXML loading
        // failed; the constructor throws in that case.
        fxmlLoader.setController(this);
        try {
            Node contents = fxmlLoader.load();
            setContent(contents);
        } catch (IOException e) {
            LOG.error("Error loading FXML: " + e.getMessage(), e);
            throw new RuntimeException("Error loading FXML: " + e.getMessage(), e);
        }
    }

    @Override
    public void load(FXRspecNode rspecNode) {
        routableIPCheckbox.setSelected(rspecNode.getRoutableControlIp());
    }

    @Override
    public void save(FXRspecNode rspecNode) {
        rspecNode.setRoutableControlIp(routableIPCheckbox.isSelected());
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public boolean shouldBeVisible(FXRspecNode rspecNode) {
        // Routable IP is only offered for the Xen and OpenVZ sliver types
        String currentSliverTypeName = adaptivePropertiesDialog.getCurrentSliverTypeName();
        // Only these two exact, case-sensitive names show the tab; a null name yields false
        // because equals is called on the literal.
        return "emulab-xen".equals(currentSliverTypeName) || "emulab-openvz".equals(currentSliverTypeName);
    }

    @Override
    public String validateConfiguration() {
        // A checkbox cannot hold an invalid value, so there is never an error to report.
        return null;
    }
}
