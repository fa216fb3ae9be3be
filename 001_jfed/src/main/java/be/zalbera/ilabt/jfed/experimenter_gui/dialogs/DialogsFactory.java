/*
 * Declares one method per experimenter dialog. Each takes either the request RSpec source or the
 * experiment controller the dialog acts on, and all but the first also take an owner window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.stage.Window;

/** Opens the experimenter's dialogs. */
public interface DialogsFactory {
    /**
     * The only method here that takes no owner window.
     */
    void showCreateSliceDialog(RequestRspecSource requestRspecSource);

    void showRebootDialog(Window parentWindow, ExperimentController experimentController);

    void showEditSshKeysDialog(Window parentWindow, ExperimentController experimentController);

    void showShareSliceDialog(Window parentWindow, ExperimentController experimentController);

    void showCreateReservationDialog(Window parentWindow, RequestRspecSource requestRspecSource);

    void showRenewSliceDialog(Window parentWindow, ExperimentController experimentController);
}
