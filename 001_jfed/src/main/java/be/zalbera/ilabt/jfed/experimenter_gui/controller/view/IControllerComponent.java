package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

/**
 * A part of the controller view that follows the model through events.
 */
public interface IControllerComponent {
    /**
     * What data holds depends on the event: a node, a command, a segment, a message or null.
     */
    void update(UpdateEvent event, Object data);
}
