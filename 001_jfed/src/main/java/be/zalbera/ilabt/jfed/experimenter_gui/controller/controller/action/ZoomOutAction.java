/*
 * Zooms the shared time line translator out by one step and refreshes the view; undo takes one
 * zoom-in step instead of storing the old level.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;

public class ZoomOutAction implements IAction {

	@Override
	public boolean execute(ControllerModel model, IControllerComponent view) {
		// getInstance hands out one shared translator, so the new zoom is seen by every caller of
		// it, not only by this view.
		TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
		tct.zoomOut();
		view.update(UpdateEvent.UPDATE_ZOOM, null);
		return true;
	}

	@Override
	public boolean undo(ControllerModel model, IControllerComponent view) {
		TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
		tct.zoomIn();
		view.update(UpdateEvent.UPDATE_ZOOM, null);
		return true;
	}

}
