package be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar;

import javax.inject.Singleton;

/** Runs tasks behind progress bars; injected into the dialogs factory (no members used yet). */
@Singleton
public class TaskService {
}
