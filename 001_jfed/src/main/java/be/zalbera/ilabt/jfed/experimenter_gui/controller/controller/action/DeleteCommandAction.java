/*
 * Removes a command that has not started from the model and the view; undo puts it back only while
 * the clock has not passed the command's start time.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class DeleteCommandAction implements IAction {

	private ExperimentCommand command;
	
	public DeleteCommandAction(ExperimentCommand command){
		this.command = command;
	}
	
	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		// A started command is left as it is and false is returned; deleteBarrierSegment in the
		// controller counts on this to keep a segment whose commands have started.
		if(!command.isStarted()){
			model.deleteCommand(command);
			view.update(UpdateEvent.DELETE_COMMAND, command);
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		// For example, with 5000 ms elapsed, a command starting at 3000 ms is refused, while one
		// starting at 5000 ms is added back, since equal times pass.
		if(model.getElapsedTime() > command.getStartingTime().toMillis()){
			return false;
		}else{
			model.addCommand(command);
			view.update(UpdateEvent.ADD_COMMAND, command);
			return true;
		}
	}

}
