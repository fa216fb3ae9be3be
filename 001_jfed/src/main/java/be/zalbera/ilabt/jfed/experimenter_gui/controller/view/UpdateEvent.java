package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

/**
 * What changed, sent by the controller to the view components through IControllerComponent.update.
 */
public enum UpdateEvent {
    GENERAL_MESSAGE,
    SHOW_COMMAND_OUTPUT,
    SHOW_NODE_OUTPUT,
    START_TIME,
    STOP_TIME,
    REWIND_TIME,
    UPDATE_TIME,
    UPDATE_ZOOM,
    ADD_BARRIER,
    DELETE_BARRIER,
    ADD_NODE,
    ADD_COMMAND,
    DELETE_COMMAND,
    UPDATE_COMMAND,
    INSTANT_COMMAND,
    /**
     * CLEAR removes a component's children and listeners. ADD_NODE and ADD_COMMAND build them up
     * again.
     */
    CLEAR,
    UNREGISTER
}
