/*
 * Lets the user pick executed commands and a file, then writes the outputs of those commands to
 * that file as formatted XML through JAXB. A dialog chooses the commands and a FileChooser chooses
 * the file; the folder used last is kept in the GUI preferences for the next save. Saving cannot
 * be taken back, so undo always returns false.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.SaveOutputDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommandOutput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class SaveOutputAction implements IAction {

	/**
	 * Commands to show as already selected in the dialog; null when the action is built with the
	 * constructor that takes only the preferences.
	 */
	private final List<ExperimentCommand> preSelection;
	private final JFedGuiPreferences jFedPreferences;

	public SaveOutputAction(JFedGuiPreferences jFedPreferences){
		this.preSelection = null;
		this.jFedPreferences=jFedPreferences;
	}
	
	public SaveOutputAction(List<ExperimentCommand> preSelection, JFedGuiPreferences jFedPreferences){
		this.preSelection = preSelection;
		this.jFedPreferences=jFedPreferences;
	}

	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		// The view must be the ControllerUI, because its window owns both dialogs; any other
		// IControllerComponent fails this cast.
		SaveOutputDialog saveOutputDialog = new SaveOutputDialog(((ControllerUI)view).getScene().getWindow(), model.getCommandModelRspec().getNodes(), preSelection);
		List<ExperimentCommand> commands = saveOutputDialog.showDialog();
		// A null or empty pick from the dialog ends the action with false, and no file dialog is
		// shown.
		if (commands != null && commands.size()>0) {
			FileChooser fc = new FileChooser();
			fc.setTitle("Save output");
			fc.getExtensionFilters().add(FileUtils.OUTPUT_EXTENSION_FILTER);
			fc.setInitialFileName(model.getExperiment().getSlice().getName() + ".xpo");
			// Starts in the stored folder if there is one, else in the user's home folder if that
			// system property is set.
			if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
				fc.setInitialDirectory(new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)));
			} else if (System.getProperty("user.home") != null) {
				fc.setInitialDirectory(new File(System.getProperty("user.home")));
			}
			File file = fc.showSaveDialog(((ControllerUI)view).getScene().getWindow());
			// A cancelled save dialog gives null and the action reports false.
			if (file == null) {
				return false;
			}
			// The same preference key is read above, so the next save starts in this folder; the
			// extension step below leaves the parent folder unchanged.
			jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());

			// The check is case sensitive: "run1" becomes "run1.xpo", and "run1.XPO" becomes
			// "run1.XPO.xpo".
			if(!file.getAbsolutePath().endsWith(".xpo")) {
				file = new File(file.getAbsolutePath() + ".xpo");
			}
			try {
				JAXBContext jaxbContext = JAXBContext.newInstance(OutputList.class);

				Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
				jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				List<ExperimentCommandOutput> outputs = new ArrayList<>();
				// The outputs of all chosen commands are merged into one flat list, in the order
				// the dialog returned the commands.
				for (ExperimentCommand c : commands) {
					outputs.addAll(c.getOutputCollection());
				}
				OutputList outputList = new OutputList();
				outputList.setExperimentCommandOutputList(outputs);

				jaxbMarshaller.marshal(outputList, file);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

		}return false;
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		return false;
	}
	
	/**
	 * With XmlAccessType.NONE only the annotated setter is bound, so each output is written as an
	 * "output" element under a root named outputList by the JAXB default; JAXB also needs the
	 * public no-argument constructor.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement
	private static class OutputList {

		private List<ExperimentCommandOutput> experimentCommandOutputList = new ArrayList<>();
		public OutputList() {}

		public List<ExperimentCommandOutput> getExperimentCommandOutputList() {
			return experimentCommandOutputList;
		}

		@XmlElement(name = "output")
		public void setExperimentCommandOutputList(
				List<ExperimentCommandOutput> experimentCommandOutputList) {
			this.experimentCommandOutputList = experimentCommandOutputList;
		}
		
	}
}
