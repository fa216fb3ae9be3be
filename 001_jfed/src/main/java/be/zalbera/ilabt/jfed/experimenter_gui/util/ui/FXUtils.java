package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import javafx.stage.Stage;
import javafx.stage.Window;

/** Small JavaFX helpers. */
public class FXUtils {
    /** Owns the stage by the window and centers it on that window when shown; no owner, no centering. */
    public static void centerToOwner(Window owner, Stage stage) {
        if (owner == null) {
            return;
        }
        stage.initOwner(owner);
        // The stage's size is known only once it is shown. Owner x 100, width 800, stage width 400
        // gives x 300.
        stage.setOnShown(event -> {
            stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
            stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
        });
    }
}
