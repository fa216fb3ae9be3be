package be.zalbera.ilabt.jfed.experimenter_gui.ui.status;

/** The outcome of a finished task. */
public class TaskStatusIndicator {
    /**
     * A task that threw reports FAILED, otherwise SUCCESS.
     */
    public enum Status { SUCCESS, FAILED }
}
