/*
 * Opens AdaptivePropertiesDialog on a single-node request and edits it through its controls on the
 * FX thread: the interface tab's client id and address mode, then the sliver type, which adds the
 * routable control IP tab. Saving must close the stage and write every change into the model,
 * which the test checks in the model's XML after leaving the FX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The node properties: an interface tab (client id, one address) and the routable control IP tab. */
public class NodePropertiesTabsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        FxTestSupport.start();
    }

    @Test
    public void editsInterfaceAddressAndRoutableIpOfNode() throws Exception {
        // Node n0 with one IPv4 interface n0:if0, referenced by link l, so a rename must reach the
        // link too.
        FXModelRspec model = new FXModelRspec("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
                + "<node client_id=\"n0\"><sliver_type name=\"raw-pc\"/><interface client_id=\"n0:if0\">"
                + "<ip address=\"10.0.0.1\" netmask=\"255.255.255.0\" type=\"ipv4\"/></interface></node>"
                + "<link client_id=\"l\"><interface_ref client_id=\"n0:if0\"/></link></rspec>");
        FXRspecNode node = model.getNodes().get(0);
        // All control access is inside one fx block on the FX thread; it returns the XML after
        // saving.
        String xml = fx(() -> {
            AdaptivePropertiesDialog dialog = new AdaptivePropertiesDialog(new ModelRspecEditor(model), node);
            Stage stage = new Stage();
            stage.setScene(new Scene(dialog));
            stage.show();
            TabPane tabs = (TabPane) dialog.lookup(".tab-pane");
            // Before the sliver type changes, only the interface tab exists.
            assertEquals(1, tabs.getTabs().size());
            InterfacePropertiesTab interfaceTab = (InterfacePropertiesTab) tabs.getTabs().get(0);
            Node content = interfaceTab.getContent();
            assertEquals("10.0.0.1", ((TextField) content.lookup("#ipv4Address")).getText());

            // auto-configuration leaves both address panes empty
            ((RadioButton) content.lookup("#autoConfigRadioButton")).setSelected(true);
            // Netmask and address stay empty until a manual mode is picked again.
            assertEquals("", ((TextField) content.lookup("#ipv6NetMask")).getText());
            assertEquals("", ((TextField) content.lookup("#ipv4Address")).getText());

            ((RadioButton) content.lookup("#ipv6RadioButton")).setSelected(true);
            // Picking IPv6 fills in a default netmask of 64.
            assertEquals("64", ((TextField) content.lookup("#ipv6NetMask")).getText());
            ((TextField) content.lookup("#ipv6Address")).setText("2001:db8::zz");
            // "zz" is not hexadecimal, so validation returns an error; null means the tab is
            // valid.
            assertNotNull(interfaceTab.validateConfiguration());
            ((TextField) content.lookup("#ipv6Address")).setText("2001:db8::1");
            ((TextField) content.lookup("#idInputField")).setText("n0:eth1");
            assertNull(interfaceTab.validateConfiguration());

            ((TextField) dialog.lookup(".text-field")).setText("emulab-xen");
            // Setting the sliver type through the dialog's first text field adds the routable IP
            // tab.
            assertEquals(2, tabs.getTabs().size());
            tabs.getSelectionModel().select(1);
            ((CheckBox) tabs.getTabs().get(1).getContent().lookup("#routableIPCheckbox")).setSelected(true);
            // Save is found by its button text.
            dialog.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> b.getText().equals("Save")).findFirst().get().fire();
            assertTrue(!stage.isShowing());
            return model.toXml();
        });
        assertTrue(xml, xml.contains("<interface client_id=\"n0:eth1\">"));
        assertTrue(xml, xml.contains("<interface_ref client_id=\"n0:eth1\"/>"));
        assertTrue(xml, xml.contains("<ip address=\"2001:db8::1\" netmask=\"64\" type=\"ipv6\"/>"));
        // The old IPv4 address is gone after switching to IPv6.
        assertTrue(xml, !xml.contains("10.0.0.1"));
        assertTrue(xml, xml.contains("<sliver_type name=\"emulab-xen\"/>"));
        assertTrue(xml, xml.contains("routable_control_ip"));
    }
}
