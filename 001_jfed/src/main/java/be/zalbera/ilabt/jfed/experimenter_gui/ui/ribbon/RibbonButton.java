package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

/** A large ribbon button: its graphic above its text. */
public class RibbonButton extends Button {
    /**
     * At least 64 px wide. It may grow to the full height of its row.
     */
    public RibbonButton() {
        setContentDisplay(ContentDisplay.TOP);
        setMinWidth(64);
        setMaxHeight(Double.MAX_VALUE);
    }
}
