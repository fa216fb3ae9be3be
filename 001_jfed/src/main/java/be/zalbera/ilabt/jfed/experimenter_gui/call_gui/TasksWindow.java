package be.zalbera.ilabt.jfed.experimenter_gui.call_gui;

import javax.inject.Singleton;

/** The window listing the running tasks; injected into the dialogs factory (no members used yet). */
@Singleton
public class TasksWindow {
}
