/*
 * Copies the values of an edited command onto the live command and tells the model and the view;
 * undo copies back the values saved when the action was built. Fields are set one by one and only
 * when they differ, and the model then gets the node ID the command had before, since the node may
 * have changed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class UpdateCommandAction implements IAction {

	private final ExperimentCommand command, updatedCommand, backup;
	
	public UpdateCommandAction(ExperimentCommand command, ExperimentCommand updatedCommand){
		this.command = command;
		this.updatedCommand = updatedCommand;
		// A snapshot of the command is taken in the constructor, before any execute, so undo returns
		// to its values before the edit.
		backup = new ExperimentCommand(
				command.getTag(), command.getNodeUniqueID(), command.getBarrierSegmentOrderNumber(),
				command.getCommand(), command.getStartingTime(), command.getDuration());
	}

	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		// Read before any setter runs; for example, moving a command from node "n1" to "n2" passes
		// "n1" to the model.
		String oldNodeUniqueID = command.getNodeUniqueID();

		// Change the values of the command
		if (!command.getCommand().equals(updatedCommand.getCommand())) {
			command.setCommand(updatedCommand.getCommand());
		}
		// Starting times are compared by their millisecond value, not with equals as the other
		// fields are.
		if (command.getStartingTime().toMillis() != updatedCommand.getStartingTime().toMillis()) {
			command.setStartingTime(updatedCommand.getStartingTime());
		}
		if (!command.getDuration().equals(updatedCommand.getDuration())) {
			command.setDuration(updatedCommand.getDuration());
		}
		if (!command.getNodeUniqueID().equals(updatedCommand.getNodeUniqueID())) {
			command.setNodeUniqueID(updatedCommand.getNodeUniqueID());
		}
		if (!command.getTag().equals(updatedCommand.getTag())) {
			command.setTag(updatedCommand.getTag());
		}
		model.updateCommand(command, oldNodeUniqueID);
		view.update(UpdateEvent.UPDATE_COMMAND, command);
		return true;

	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		// The current node ID, not the one in the backup, is passed on, because it is the node the
		// command is on before this undo.
		String oldNodeUniqueID = command.getNodeUniqueID();
		
		if (command.getCommand() != null) {
			command.setCommand(backup.getCommand());
		}
		if(!command.getStartingTime().equals(backup.getStartingTime())){
			command.setStartingTime(backup.getStartingTime());
		}
		if(!command.getDuration().equals(backup.getDuration())){
			command.setDuration(backup.getDuration());
		}
		if(!command.getNodeUniqueID().equals(backup.getNodeUniqueID())){
			command.setNodeUniqueID(backup.getNodeUniqueID());
		}
		if(!command.getTag().equals(backup.getTag())){
			command.setTag(backup.getTag());
		}
		model.updateCommand(command, oldNodeUniqueID);
		view.update(UpdateEvent.UPDATE_COMMAND, command);
		return true;
	}

}
