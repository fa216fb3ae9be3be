/*
 * Resets the zoom of the shared TimeCoordinateTranslator and refreshes the view; undo puts back
 * the exact zoom level that was in force just before the reset.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;

public class ResetZoomAction implements IAction {

	private double zoom;
	
	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
		// The old zoom is saved on each execute, so undo has a level to restore only after an
		// execute has run.
		this.zoom = tct.getZoom();
		tct.resetZoom();
		view.update(UpdateEvent.UPDATE_ZOOM, null);
		return true;
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
		tct.setZoom(zoom);
		view.update(UpdateEvent.UPDATE_ZOOM, null);
		return true;
	}

}
