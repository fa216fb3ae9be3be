/*
 * Shows a tab for editing one interface of a node: its client id and at most one IPv4 or IPv6
 * address with its netmask or prefix length. The constructor loads the FXML layout with this
 * object as controller. It then wires the radio buttons so only the chosen address family's pane
 * is editable and the other family's fields are cleared. Finally it preselects a family from the
 * interface's first stored address, which fires the toggle listener to fill the fields.
 * validateConfiguration checks the id and the selected family's fields, while save overwrites the
 * client id and replaces the address list with at most one entry.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.InetAddressUtil;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfacePropertiesTab extends PropertiesTab {
    private final static Logger LOG = LoggerFactory.getLogger(InterfacePropertiesTab.class);
    private static final String INTERFACE_PROPERTIES_TAB_FXML = "InterfaceProperties.fxml";

    private final ModelRspecEditor modelRspecEditor;
    private final FXRspecNode rspecNode;
    private final FXRspecLink rspecLink;
    private final FXRspecInterface rspecInterface;
    /**
     * First address of the interface taken at construction, or null when it has none; only this
     * one prefills the fields, and save drops any further addresses by clearing the list.
     */
    private final RspecInterface.IpAddress ipAddress;

    @FXML
    private TextField idInputField;
    @FXML
    private ToggleGroup ipToggleGroup;
    @FXML
    private RadioButton autoConfigRadioButton;
    @FXML
    private RadioButton ipv4RadioButton;
    @FXML
    private RadioButton ipv6RadioButton;
    @FXML
    private TitledPane ipv4Pane;
    @FXML
    private TitledPane ipv6Pane;
    @FXML
    private TextField ipv4Address;
    @FXML
    private TextField ipv4NetMask;
    @FXML
    private TextField ipv6Address;
    @FXML
    private TextField ipv6NetMask;

    public InterfacePropertiesTab(ModelRspecEditor modelRspecEditor, FXRspecNode rspecNode, FXRspecInterface rspecInterface) {
        this.modelRspecEditor = modelRspecEditor;
        this.rspecNode = rspecNode;
        this.rspecInterface = rspecInterface;
        this.rspecLink = rspecInterface.isLinkBound() ? rspecInterface.getLink() : null;
        this.ipAddress = !rspecInterface.getIpAddresses().isEmpty() ? rspecInterface.getIpAddresses().get(0) : null;

        // Keeps the tab title in step with the model's client id, so an interface "if0" shows
        // "Interface if0" and renames show immediately.
        textProperty().bind(Bindings.concat("Interface ").concat(rspecInterface.clientIdProperty()));

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(INTERFACE_PROPERTIES_TAB_FXML));
        // The @FXML fields are injected into this instance only during load, so every binding and
        // listener below must come after it.
        fxmlLoader.setController(this);
        try {
            Node contents = fxmlLoader.load();
            setContent(contents);
        } catch (IOException e) {
            LOG.error("Error loading FXML: " + e.getMessage(), e);
            // Rethrown unchecked so construction fails outright instead of leaving a tab whose
            // injected fields are null.
            throw new RuntimeException("Error loading FXML: " + e.getMessage(), e);
        }

        // A pane is editable only while its radio button is selected; with auto-config chosen both
        // panes are disabled.
        ipv4Pane.disableProperty().bind(ipv4RadioButton.selectedProperty().not());
        ipv6Pane.disableProperty().bind(ipv6RadioButton.selectedProperty().not());

        // Deselecting a family wipes its fields, so switching away and back starts again from the
        // prefill logic rather than from stale text.
        ipv4RadioButton.selectedProperty().addListener(observable -> {
            if (!ipv4RadioButton.isSelected()) {
                ipv4Address.clear();
                ipv4NetMask.clear();
            }
        });

        ipv6RadioButton.selectedProperty().addListener(observable -> {
            if (!ipv6RadioButton.isSelected()) {
                ipv6Address.clear();
                ipv6NetMask.clear();
            }
        });

        ipToggleGroup.selectedToggleProperty().addListener(observable -> {
            if (ipToggleGroup.getSelectedToggle() == ipv4RadioButton) {
                ipv6Address.clear();
                ipv6NetMask.clear();
                if (ipAddress != null && ("ipv4".equalsIgnoreCase(ipAddress.getType()) || ipAddress.getType() == null)) {
                    ipv4Address.setText(ipAddress.getAddress());
                    ipv4NetMask.setText(ipAddress.getNetmask());
                } else {
                    ipv4NetMask.setText("255.255.255.0");
                }
            } else if (ipToggleGroup.getSelectedToggle() == ipv6RadioButton) {
                ipv4Address.clear();
                ipv4NetMask.clear();
                if (ipAddress != null && "ipv6".equalsIgnoreCase(ipAddress.getType())) {
                    ipv6Address.setText(ipAddress.getAddress());
                    ipv6NetMask.setText(ipAddress.getNetmask());
                } else {
                    ipv6NetMask.setText("64");
                }
            }
        });

        // Selecting a radio button here fires the toggle listener above, which fills the address
        // fields. Any stored type other than "ipv6", including null, selects IPv4. With no stored
        // address no selection is made here.
        idInputField.setText(rspecInterface.getClientId());
        if (ipAddress != null) {
            if ("ipv6".equalsIgnoreCase(ipAddress.getType())) {
                ipv6RadioButton.setSelected(true);
            } else {
                ipv4RadioButton.setSelected(true);
            }
        }
    }

    @Override
    public void save() {
        rspecInterface.setClientId(idInputField.getText());
        // The list is cleared first, so with auto-config or no family selected the interface is
        // saved with no addresses at all.
        rspecInterface.getIpAddresses().clear();
        if (ipv4RadioButton.isSelected()) {
            rspecInterface.getIpAddresses().add(new RspecInterface.IpAddress(ipv4Address.getText(), ipv4NetMask.getText(), "ipv4"));
        } else if (ipv6RadioButton.isSelected()) {
            rspecInterface.getIpAddresses().add(new RspecInterface.IpAddress(ipv6Address.getText(), ipv6NetMask.getText(), "ipv6"));
        }
    }

    @Override
    public String validateConfiguration() {
        // Interface name: [a-zA-Z0-9_\-\:]that's alphanumerics, '-', '_' and ':'
        if (idInputField.getText() == null || !isValidInterfaceName(idInputField.getText()))
            return String.format("'%s' is not a valid interface name.", idInputField.getText());
        // Each address check applies only when its family is selected, and the first failure is
        // returned. Messages name the interface by its stored client id, not the text being
        // edited.
        if ((ipv4RadioButton.isSelected() && !InetAddressUtil.isValidInet4Address(ipv4Address.getText())))
            return "The entered IPv4-address for interface " + rspecInterface.getClientId() + " is not valid.";
        if ((ipv4RadioButton.isSelected() && !InetAddressUtil.isValidInet4Address(ipv4NetMask.getText())))
            return "The entered IPv4-netmask for interface " + rspecInterface.getClientId() + " is not valid.";
        if ((ipv6RadioButton.isSelected() && !InetAddressUtil.isValidInet6Address(ipv6Address.getText()))) {
            return "The entered IPv6-address for interface " + rspecInterface.getClientId() + " is not valid.";
        }
        // IPv6 uses a prefix length, defaulting to "64", checked by its own validator rather than
        // as an address.
        if ((ipv6RadioButton.isSelected() && !InetAddressUtil.isValidInet6Netmask(ipv6NetMask.getText())))
            return "The entered IPv6-prefix length for interface " + rspecInterface.getClientId() + " is not valid.";
        // Null signals that every check passed.
        return null;
    }

    /**
     * Rejects blank or whitespace-only text, then requires every character to be an ASCII letter,
     * digit, ':', '_' or '-'. For example, "eth0:1" passes, while "eth 0" fails on the space and
     * non-ASCII letters fail too.
     */
    private static boolean isValidInterfaceName(@Nonnull String text) {
        // Interface name: [a-zA-Z0-9_\-\:]that's alphanumerics, '-', '_' and ':'
        if (text.trim().isEmpty())
            return false;

        for (char c : text.toCharArray()) {
            // is [a-zA-Z0-9_\-\:]
            boolean validChar =
                    (c >= 'a' && c <= 'z') ||
                            (c >= 'A' && c <= 'Z') ||
                            (c >= '0' && c <= '9') ||
                            (c == ':') || (c == '_') || c == '-';
            if (!validChar)
                return false;
        }

        return true;
    }
}
