package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.AddCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.DeleteCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.IAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.InstantCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.ResetZoomAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.SaveOutputAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.UpdateCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.ZoomInAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action.ZoomOutAction;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerUI;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * 	Controller for MVC infrastructure
 */
public class ControllerController {

	/**
	 * Set through setView after construction; every public method other than the constructor and
	 * the setters calls view, so it must be set first.
	 */
	private ControllerUI view;
	/**
	 * Set through setModel after construction; the timing, barrier and command methods all call
	 * it, so it must be set before any of them.
	 */
	private ControllerModel model;

	private final JFedGuiPreferences jFedPreferences;
	public ControllerController(JFedGuiPreferences jFedPreferences) {
		super();
		this.jFedPreferences=jFedPreferences;
	}

	// Timing actions
	/**
	 * Starts the universal clock
	 */
	public void startTime() {
		// If not every SSH connection is up, the start is postponed until the pool reports that
		// all of them are connected.
		SshConnectionPool sshConnectionPool = model.getSshConnectionPool();
		if(!sshConnectionPool.allConnectedProperty().get()){
			view.update(UpdateEvent.GENERAL_MESSAGE, "Waiting for all SSH connection to be ready before starting...");
			// not all SSH connections have been made
			ChangeListener<Boolean> allReadyListener = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldVal, Boolean newVal) {
					// Ignores a change to false. On the first change to true it removes itself, so
					// a later reconnect cannot start the clock a second time.
					if (newVal) {
						sshConnectionPool.allConnectedProperty().removeListener(this);
						view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
						uncheckedStartTime();
					}
				}
			};
			// The listener is added before initAllConnection so that the change to true cannot
			// fire before anyone is listening.
			sshConnectionPool.allConnectedProperty().addListener(allReadyListener);
			sshConnectionPool.initAllConnection();
		}else {
			view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
			uncheckedStartTime();
		}
	}

	// start time regardless of ssh connection status
	private void uncheckedStartTime(){
		// Guarded so that calling it again while the clock is running sends no second START_TIME
		// to the view.
		if (!model.isStarted()) {
			model.startTime();
			view.update(UpdateEvent.START_TIME, null);
		}
	}
	/**
	 * Stops the universal clock
	 */
	public void stopTime() {
		// When the clock is not running nothing happens and the view gets no STOP_TIME event.
		if (model.isStarted()) {
			model.stopTime();
			view.update(UpdateEvent.STOP_TIME, null);
		}
	}
	/**
	 * Rewinds the universal clock to 00:00:00
	 */
	public void rewindTime() {
		// Not guarded: it rewinds and notifies the view whether or not the clock is running.
		model.rewindTime();
		view.update(UpdateEvent.REWIND_TIME, null);
	}
	/**
	 * Sets the elapsed time to the given time
	 * @param time  the time elapsed since the start of the experiment
	 * @param b     the last barrier segment that existed before time
	 */
	public void setElapsedTime(long time, ExperimentBarrierSegment b) {
		model.setElapsedTime(time, b);
		view.update(UpdateEvent.UPDATE_TIME, null);
	}

	// Barrier segment actions
	/**
	 * Adds the Barrier segment b
	 * @param b  the barrier segment to add
	 */
	public void addBarrierSegment(ExperimentBarrierSegment b) {
		model.addBarrierSegment(b);
		view.update(UpdateEvent.ADD_BARRIER, b);
	}	
	/**
	 * Adds a new barrier segment
	 */
	public void addBarrierSegment() {
		ExperimentBarrierSegment b = new ExperimentBarrierSegment();
		model.addBarrierSegment(b);
		view.update(UpdateEvent.ADD_BARRIER, b);
	}
	/**
	 * Deletes the barrier segment b
	 * @param b  the barrier segment to delete
	 */
	public void deleteBarrierSegment(ExperimentBarrierSegment b) {
		// delete all its commands that are still left in there; a started command is refused, and
		// then the segment stays
		for (ExperimentCommand c : new ArrayList<>(b.getCommands())) {
			deleteCommand(c);
		}
		if (!b.getCommands().isEmpty()) {
			view.update(UpdateEvent.GENERAL_MESSAGE, "Cannot delete \"" + b.getTag() + "\": some of its commands have started.");
			return;
		}
		// do the deletion
		model.deleteBarrierSegment(b);
		view.update(UpdateEvent.DELETE_BARRIER, b);
	}
	
	// Command actions
	/**
	 * Creates and adds a new command
	 * @param commandTag  the tag of the command
	 * @param nodeUniqueID  the node on which the command should be executed
	 * @param barrierSegmentID  the barrier segment the command belongs to
	 * @param time  the time offset relative to the start of the experiment when this 
	 * 				command should be executed
	 * @param duration  the duration of the command
	 * @param commandText 	 the text of the command that should be added
	 */
	public void addCommand(String commandTag, String nodeUniqueID, int barrierSegmentID, Timestamp time, Timestamp duration, String commandText) {
		// The timestamps are passed after the command text, in a different order from this
		// method's parameters.
		ExperimentCommand comm = new ExperimentCommand(commandTag, nodeUniqueID, barrierSegmentID, commandText, time, duration);
		// The command gets its SSH connections from the model's pool, so it runs over the same
		// connections the start-time check waited for.
		comm.setSshConnectionProvider(model.getSshConnectionPool());
		addCommand(comm);
	}
	/**
	 * Adds the given command and calls the corresponding commands on the model and view
	 * @param c  the command to add
	 */
	public void addCommand(ExperimentCommand c) {
		executeAction(new AddCommandAction(c));
	}
	/**
	 * Deletes the given command and calls the corresponding commands on the model and view
	 * @param comm  the command to delete
	 */
	public void deleteCommand(ExperimentCommand comm) {
		executeAction(new DeleteCommandAction(comm));
	}
	/**
	 * Updates the given command using the data in updatedCommand
	 * @param command 	   the command that should be updated
	 * @param updatedCommand   	   the command containing the latest updated values
	 */
	public void updateCommand(ExperimentCommand command, ExperimentCommand updatedCommand) {		
		// The action takes a snapshot of the command when it is constructed, so any undo restores it as it
		// was at this point.
		executeAction(new UpdateCommandAction(command, updatedCommand));
	}

	// getters and setters
	/**
	 * Gets the view component
	 * @return The ControllerUI view component of the controller
	 */
	public ControllerUI getView() {
		return this.view;
	}
	/**
	 * Sets the view component
	 * @param view The new view component
	 */
	public void setView(ControllerUI view) {
		this.view = view;
	}
	/**
	 * Gets the model component
	 * @return The ControllerModel model component of the controller
	 */
	public ControllerModel getModel() {
		return this.model;
	}
	/**
	 * Sets the model component
	 * @param model  the new model component
	 */
	public void setModel(ControllerModel model) {
		this.model = model;
	}	

	// utility actions

	/**
	 * Zooms in the time line view
	 */
	public void zoomIn() {
		executeAction(new ZoomInAction());
	}
	/**
	 * Zooms out the time line view
	 */
	public void zoomOut() {
		executeAction(new ZoomOutAction());
	}
	/**
	 * resets the zoom in the time line view
	 */
	public void resetZoom() {
		executeAction(new ResetZoomAction());
	}

	/**
	 * execute a command and don't register it as such
	 * @param tag
	 * @param command
	 * @param uniqueNodeIds 
	 */
	public void instantCommand(String tag, String command, List<String> uniqueNodeIds) {
		List<ExperimentCommand> commands = new ArrayList<>();
		for (String uniqueNodeId : uniqueNodeIds) {
			// Each node gets its own command, all with barrier segment 0, starting at the current
			// elapsed time and lasting zero. For example, 3 node IDs make 3 commands, and an empty
			// list sends nothing.
			ExperimentCommand c =
					new ExperimentCommand(tag, uniqueNodeId, 0, command, new Timestamp(model.getElapsedTime()), new Timestamp(0.0));
			c.setSshConnectionProvider(model.getSshConnectionPool());
			commands.add(c);
		}
		executeAction(new InstantCommandAction(commands));
	}

	/**
	 * @param command
	 * @see ControllerModel#stopInstantCommand(be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand) 
	 */
	public void stopInstantCommand(ExperimentCommand command){
		model.stopInstantCommand(command);
	}


	/**
	 * Actions are run once and not kept anywhere, so nothing here ever calls undo.
	 */
	private void executeAction(IAction a) {
		a.execute(model, view);
	}

	/**
	 * Show the output of an executed command
	 * @param recorderCommand The command for which to show the output
	 */
	public void showCommandOutput(ExperimentCommand recorderCommand) {
		view.update(UpdateEvent.SHOW_COMMAND_OUTPUT, recorderCommand);
	}

	/**
	 * Show the output corresponding to a node.
	 * @param rspecNode   The RSpec representation of the node
	 */
	public void showNodeOutput(FXRspecNode rspecNode){
		view.update(UpdateEvent.SHOW_NODE_OUTPUT, rspecNode);
	}

	public void saveOutput(List<ExperimentCommand> preSelection){
		executeAction(new SaveOutputAction(preSelection, jFedPreferences));
	}
	public void saveOutput(){
		executeAction(new SaveOutputAction(jFedPreferences));
	}

	public void unregister() {
		// The view is unregistered before the model, so it gets no further updates while the model
		// is being torn down.
		view.update(UpdateEvent.UNREGISTER, null);
		model.unregister();
	}
}
