package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import javax.inject.Singleton;

/** Makes the tasks dialogs start; injected into the dialogs factory (no members used yet). */
@Singleton
public class TasksFactory {
}
