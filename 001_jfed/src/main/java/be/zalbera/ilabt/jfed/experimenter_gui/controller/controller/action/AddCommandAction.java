/*
 * Adds one command to the model and then tells the view, as a step that can be undone; undo
 * removes the same command from the model and the view again.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class AddCommandAction implements IAction {

	private final ExperimentCommand command;
	
	public AddCommandAction(ExperimentCommand command){
		this.command = command;
	}
	
	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		model.addCommand(command);
		view.update(UpdateEvent.ADD_COMMAND, command);
		return true;
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		model.deleteCommand(command);
		view.update(UpdateEvent.DELETE_COMMAND, command);
		return true;
	}

}
