package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;

/**
 * A reversible operation on a model and a view. Both methods report failure by returning false and
 * do not throw.
 */
public interface IAction {

	/**
	 * Execute the command that has to be performed for the action
	 * @param model 	the model where the command has to be executed
	 * @param view  	the view that is the originator of the command
	 * @return      	True if and only if the execution was successful
	 */
	public boolean execute(ControllerModel model, IControllerComponent view);
	/**
	 * Execute the command that should undo the effects of the command execution
	 * @param model 	the model where the command has to be executed
	 * @param view  	the view that is the originator of the command
	 * @return      	True if and only if the execution was successful
	 */
	public boolean undo(ControllerModel model, IControllerComponent view);

}
