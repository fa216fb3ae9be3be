/*
 * Opens ChannelPropertiesDialog from its factory on a request RSpec with one node and one channel.
 * One test picks an advertised channel of the node's testbed and checks the id and name written
 * into the channel and the RSpec XML. The other points the channel at an unknown testbed and
 * checks that a failed advertisement fetch is not started again on its own.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static be.zalbera.ilabt.jfed.FxTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.GlobalCMIManager;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChannelPropertiesDialogTest {
    /**
     * Built once; every dialog in this class comes from it.
     */
    private static ChannelPropertiesDialogFactory factory;

    @BeforeClass
    public static void setUp() throws Exception {
        FxTestSupport.start();
        AuthorityList authorityList = new AuthorityList();
        factory = new ChannelPropertiesDialogFactory(authorityList, new JFedConfiguration(),
                new GlobalCMIManager(authorityList, new AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory()));
    }

    /**
     * Channel attributes are spliced into the XML as given; the node's component manager is always
     * testbed.local.
     */
    private static FXModelRspec rspec(String channelAttributes) {
        return new FXModelRspec("<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
                + "<node client_id=\"n\" component_manager_id=\"urn:publicid:IDN+testbed.local+authority+cm\"/>"
                + "<channel client_id=\"ch\" " + channelAttributes + "/></rspec>");
    }

    @Test
    public void picksAnAdvertisedChannelOfTheTestbed() throws Exception {
        // No attributes, so the channel names no component manager of its own.
        FXModelRspec model = rspec("");
        FXRspecChannel channel = model.getChannels().get(0);
        ChannelPropertiesDialog dialog = fx(() -> factory.createChannelPropertiesDialog(channel, model));
        @SuppressWarnings("unchecked")
        ComboBox<Channel> channels = (ComboBox<Channel>) dialog.lookup("#channelComboBox");
        // The advertisement fetch runs in the background; waits for the combo box to fill with
        // three channels.
        assertTrue(waitFor(() -> channels.getItems().size() == 3));

        fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(dialog));
            stage.show();
            // The channel at index 1 is expected to be written as "channel 6" by the assertions
            // below.
            channels.getSelectionModel().select(1);
            ((Button) dialog.lookup("#saveButton")).fire();
        });
        assertTrue(dialog.isSuccess());
        assertEquals("urn:publicid:IDN+testbed.local+channel+6", channel.getComponentId());
        assertEquals("channel 6", channel.getComponentName());
        // Manager id and name must appear next to each other in the serialized XML.
        assertTrue(model.toXml().contains("component_manager_id=\"urn:publicid:IDN+testbed.local+authority+cm\" component_name=\"channel 6\""));
    }

    @Test
    public void failedFetchIsNotRetriedAtOnce() throws Exception {
        // A component manager at elsewhere.org, whose advertisement cannot be fetched here.
        FXModelRspec model = rspec("component_manager_id=\"urn:publicid:IDN+elsewhere.org+authority+cm\"");
        ChannelPropertiesDialog dialog = fx(() -> factory.createChannelPropertiesDialog(model.getChannels().get(0), model));
        Node overlay = dialog.lookup("#advertisementFetchOverlay");
        AtomicInteger fetchesStarted = new AtomicInteger();
        // Only counts the overlay becoming visible after this listener is attached, i.e. fetches
        // started after the first.
        fx(() -> overlay.visibleProperty().addListener((obs, was, visible) -> {
            if (visible) {
                fetchesStarted.incrementAndGet();
            }
        }));
        // The first fetch has ended once the overlay is hidden.
        assertTrue(waitFor(() -> !overlay.isVisible()));
        // One second for a retry, if any, to begin.
        Thread.sleep(1000);
        assertFalse(fx(overlay::isVisible));
        assertEquals(0, fetchesStarted.get());
    }
}
