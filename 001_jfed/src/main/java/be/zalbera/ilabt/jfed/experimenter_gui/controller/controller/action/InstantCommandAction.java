/*
 * Runs a batch of commands straight away, one per chosen node, without recording them as planned
 * steps; undo always returns false, so the batch cannot be taken back.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.List;

public class InstantCommandAction implements IAction {

	private final List<ExperimentCommand> commands;
	
	public InstantCommandAction(List<ExperimentCommand> commands){
		this.commands = commands;
	}
	
	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		// For each command the view is told first and the model runs it after, in list order; an
		// empty list does nothing and still returns true.
		for (ExperimentCommand command : commands) {
			view.update(UpdateEvent.INSTANT_COMMAND, command);
			model.instantCommand(command);
		}
		return true;
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		return false;
	}

}
