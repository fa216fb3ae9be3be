/*
 * Builds a plain-text summary of one node and shows it in a non-blocking information alert whose
 * header is the node's client id. Fields that are null are left out, while the slice line and the
 * SSH login lines follow their own rules.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Shows the information of a node of an experiment: its ids, its type and its SSH logins.
 */
public class NodePropertiesDialogFactory {

    public void showSimplePropertiesDialog(Slice slice, FXRspecNode node) {
        StringBuilder sb = new StringBuilder();
        // A null slice still gives a "Slice: " line with nothing after it.
        sb.append("Slice: ").append(slice == null ? "" : slice.getName()).append('\n');
        line(sb, "Client ID", node.getClientId());
        line(sb, "Component ID", node.getComponentId());
        line(sb, "Component manager", node.getComponentManagerId());
        line(sb, "Sliver type", node.getSliverTypeName());
        // One line per login service; a node with none gets no SSH line.
        for (RspecLoginService l : node.getLoginServices())
            sb.append("SSH login: ").append(l.getSshCommand()).append('\n');
        TextArea text = new TextArea(sb.toString());
        text.setEditable(false);
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Node info");
        alert.setHeaderText(node.getClientId());
        alert.getDialogPane().setContent(text);
        // show returns at once, so the caller does not wait for the dialog to close.
        alert.show();
    }

    private static void line(StringBuilder sb, String name, Object value) {
        if (value != null) sb.append(name).append(": ").append(value).append('\n');
    }
}
