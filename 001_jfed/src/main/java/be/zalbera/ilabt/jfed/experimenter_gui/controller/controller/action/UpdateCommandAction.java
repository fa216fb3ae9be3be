package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class UpdateCommandAction implements IAction {

	private final ExperimentCommand o1, o2, backup;
	
	public UpdateCommandAction(ExperimentCommand o1, ExperimentCommand o2){
		this.o1 = o1;
		this.o2 = o2;
		// A snapshot of o1 is taken in the constructor, before any execute, so undo returns to
		// o1's values before the edit.
		backup = new ExperimentCommand(
				o1.getTag(), o1.getNodeUniqueID(), o1.getBarrierSegmentOrderNumber(),
				o1.getCommand(), o1.getStartingTime(), o1.getDuration());
	}

	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		String oldNodeUniqueID = o1.getNodeUniqueID();

		// Change the values of the command
		if (!o1.getCommand().equals(o2.getCommand())) {
			o1.setCommand(o2.getCommand());
		}
		// Start times are compared by their millisecond value and not with equals.
		if (o1.getStartingTime().toMillis() != o2.getStartingTime().toMillis()) {
			o1.setStartingTime(o2.getStartingTime());
		}
		if (!o1.getDuration().equals(o2.getDuration())) {
			o1.setDuration(o2.getDuration());
		}
		if (!o1.getNodeUniqueID().equals(o2.getNodeUniqueID())) {
			o1.setNodeUniqueID(o2.getNodeUniqueID());
		}
		if (!o1.getTag().equals(o2.getTag())) {
			o1.setTag(o2.getTag());
		}
		model.updateCommand(o1, oldNodeUniqueID);
		view.update(UpdateEvent.UPDATE_COMMAND, o1);
		return true;

	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		String oldNodeUniqueID = o1.getNodeUniqueID();
		
		// Unlike the other fields, the command text is restored whenever it is non-null, without
		// checking whether it differs.
		if (o1.getCommand() != null) {
			o1.setCommand(backup.getCommand());
		}
		if(!o1.getStartingTime().equals(backup.getStartingTime())){
			o1.setStartingTime(backup.getStartingTime());
		}
		if(!o1.getDuration().equals(backup.getDuration())){
			o1.setDuration(backup.getDuration());
		}
		if(!o1.getNodeUniqueID().equals(backup.getNodeUniqueID())){
			o1.setNodeUniqueID(backup.getNodeUniqueID());
		}
		if(!o1.getTag().equals(backup.getTag())){
			o1.setTag(backup.getTag());
		}
		model.updateCommand(o1, oldNodeUniqueID);
		view.update(UpdateEvent.UPDATE_COMMAND, o1);
		return true;
	}

}
