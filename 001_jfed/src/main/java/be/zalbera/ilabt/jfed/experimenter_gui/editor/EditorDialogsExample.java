package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.GlobalCMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.reservations.StartEndDurationPane;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

/**
 * Example of the editor dialogs: opens the properties of the first node (interfaces, routable
 * control IP), the channel properties of the first channel, and a reservation time window, on the
 * RSpec file named as argument (default: example-editor-request.xml), and prints what each saved.
 */
public class EditorDialogsExample extends Application {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        String xml = getParameters().getRaw().isEmpty()
                ? new String(getClass().getResourceAsStream("example-editor-request.xml").readAllBytes(), StandardCharsets.UTF_8)
                : new String(Files.readAllBytes(Paths.get(getParameters().getRaw().get(0))), StandardCharsets.UTF_8);
        FXModelRspec modelRspec = new FXModelRspec(xml);

        FXRspecNode node = modelRspec.getNodes().get(0);
        boolean saved = new AdaptivePropertiesDialog(new ModelRspecEditor(modelRspec), node).showDialog(null);
        System.out.println("Node " + node.getClientId() + " saved: " + saved + ", sliver type " + node.getSliverTypeName()
                + ", routable control IP " + node.getRoutableControlIp());
        node.getInterfaces().forEach(i -> i.getIpAddresses().forEach(ip -> System.out.println("  interface " + i.getClientId()
                + ": " + ip.getType() + " " + ip.getAddress() + " / " + ip.getNetmask())));

        AuthorityList authorityList = new AuthorityList();
        ChannelPropertiesDialogFactory channelDialogs = new ChannelPropertiesDialogFactory(authorityList, new JFedConfiguration(),
                new GlobalCMIManager(authorityList, new AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory()));
        FXRspecChannel channel = modelRspec.getChannels().get(0);
        saved = channelDialogs.showChannelPropertiesDialog(null, channel, modelRspec);
        System.out.println("Channel saved: " + saved + ", " + channel.getComponentName() + " (" + channel.getComponentId()
                + ") at " + channel.getComponentManagerId());

        StartEndDurationPane reservation = new StartEndDurationPane();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Reservation time");
        dialog.getDialogPane().getStylesheets().add(StartEndDurationPane.class.getResource("StartEndDurationPane.css").toExternalForm());
        dialog.getDialogPane().setContent(reservation);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent()) {
            System.out.println("Reservation from " + reservation.getStartDateTime() + " to " + reservation.getEndDateTime());
        }

        System.out.println(modelRspec.toXml());
    }
}
