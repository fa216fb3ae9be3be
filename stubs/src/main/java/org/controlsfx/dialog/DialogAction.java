package org.controlsfx.dialog;

import java.util.function.Consumer;

import javafx.event.ActionEvent;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.Action;

/**
 * Stand-in for the old ControlsFX DialogAction (8.20): an action shown as a dialog button. A
 * closing action closes the dialog after its handler ran; otherwise the handler decides.
 */
public class DialogAction extends Action {
    private final ButtonBar.ButtonType buttonType;
    private final boolean cancel;
    private final boolean closing;
    private final boolean defaultAction;

    public DialogAction(String text, Consumer<ActionEvent> eventHandler) {
        this(text, ButtonBar.ButtonType.OTHER, false, true, false, eventHandler);
    }

    public DialogAction(String text, ButtonBar.ButtonType buttonType, boolean cancel, boolean closing, boolean defaultAction, Consumer<ActionEvent> eventHandler) {
        super(text, eventHandler);
        this.buttonType = buttonType;
        this.cancel = cancel;
        this.closing = closing;
        this.defaultAction = defaultAction;
    }

    public ButtonBar.ButtonType getButtonType() {
        return buttonType;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isDefault() {
        return defaultAction;
    }
}
