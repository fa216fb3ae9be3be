package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import static org.junit.Assert.assertEquals;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.StartupParameters;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.collections.FXCollections;

import org.junit.Test;

/** The dialog's defaults from the start parameters and the model. Needs a display (Xvfb). */
public class CreateSliceDialogTest {
    /** A slice_duration of 100 days or more selects the longest duration in the list (99 days), and the model's projects keep their order. */
    @Test
    public void longDefaultDurationIsCappedToTheList() throws Exception {
        System.setProperty("testbed.dir", new File(Files.createTempDirectory("testbed").toFile(), "tb").getPath());
        FxTestSupport.start();
        AuthorityList authorityList = new AuthorityList();
        GeniUrn alice = GeniUrn.parse("urn:publicid:IDN+testbed.local+user+alice");
        GeniUserProvider users = new GeniUserProvider();
        users.setLoggedInGeniUser(new GeniUser(null, null, alice, authorityList.finder().findByUrn(alice, AuthorityFinder.Purpose.CREATE_SLIVER)));
        EasyModel easyModel = new EasyModel();
        easyModel.getSubAuthorityNames().addAll(Arrays.asList("zeta", "alpha"));
        StartupParameters parameters = new StartupParameters(new Application.Parameters() {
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
                return Collections.singletonMap(StartupParameters.PARAM_SLICE_DURATION, Integer.toString(150 * 24 * 60));
            }
        });
        RequestRspecSource request = new RequestRspecSource("<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\"/>", ModelRspecType.FX);
        CreateSliceDialog dialog = FxTestSupport.fx(() -> new CreateSliceDialog(request, new HighLevelController(users, easyModel, new TaskThread()), users, easyModel,
                FXCollections.observableHashMap(), null, authorityList.getAuthorityListModel(), authorityList.finder(), parameters));

        assertEquals(Integer.valueOf(99), dialog.daysComboBox.getSelectionModel().getSelectedItem());
        assertEquals(Arrays.asList("zeta", "alpha"), easyModel.getSubAuthorityNames());
        assertEquals("alpha", dialog.subAuthComboBox.getItems().get(0));
    }
}
