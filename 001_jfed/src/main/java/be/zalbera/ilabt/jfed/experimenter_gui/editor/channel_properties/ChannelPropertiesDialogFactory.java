/*
 * Injected singleton that keeps the configuration, authority list and global manager registry and
 * passes them, with the channel and model given on each call, to every new dialog. It can also
 * show the dialog in a stage of its own, block until that stage closes and report whether the user
 * saved.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.GlobalCMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChannelPropertiesDialogFactory {

    private final JFedConfiguration config;
    private final AuthorityList authorityList;
    private final GlobalCMIManager cmiManager;

    @Inject
    public ChannelPropertiesDialogFactory(AuthorityList authorityList,
                                          JFedConfiguration config,
                                          GlobalCMIManager cmiManager) {
        this.authorityList = authorityList;
        this.config = config;
        this.cmiManager = cmiManager;
    }

    /**
     * Returns a new dialog on each call; the caller still has to put it into a scene and a window.
     */
    public ChannelPropertiesDialog createChannelPropertiesDialog(FXRspecChannel channel, FXModelRspec modelRspec) {
        return new ChannelPropertiesDialog(channel, modelRspec, config, authorityList, cmiManager);
    }

    /**
     * showAndWait blocks until the stage closes, whether by save, by cancel or by the window's own
     * close; the result is true only after a successful save. It must run on the JavaFX
     * application thread.
     */
    public boolean showChannelPropertiesDialog(Window parent, FXRspecChannel channel, FXModelRspec modelRspec) {
        ChannelPropertiesDialog channelPropertiesDialog = createChannelPropertiesDialog(channel, modelRspec);
        Scene scene = new Scene(channelPropertiesDialog);
        Stage dialogStage = new Stage();
        dialogStage.setScene(scene);
        dialogStage.setTitle("Channel properties");
        // Equal minimum and maximum heights fix the height at 300, while the width can grow beyond
        // 500.
        dialogStage.setMinHeight(300.);
        dialogStage.setMaxHeight(300.);
        dialogStage.setMinWidth(500.);
        FXUtils.centerToOwner(parent, dialogStage);
        dialogStage.showAndWait();
        return channelPropertiesDialog.isSuccess();
    }
}
