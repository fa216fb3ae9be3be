package org.controlsfx.control;

import javafx.scene.control.ButtonBar.ButtonData;

/**
 * Stand-in for the old ControlsFX ButtonBar API (8.20), on JavaFX's own button bar: only the
 * button types the code uses.
 */
public class ButtonBar {
    public enum ButtonType {
        OK_DONE(ButtonData.OK_DONE), CANCEL_CLOSE(ButtonData.CANCEL_CLOSE), OTHER(ButtonData.OTHER);

        private final ButtonData buttonData;

        ButtonType(ButtonData buttonData) {
            this.buttonData = buttonData;
        }

        public ButtonData getButtonData() {
            return buttonData;
        }
    }
}
