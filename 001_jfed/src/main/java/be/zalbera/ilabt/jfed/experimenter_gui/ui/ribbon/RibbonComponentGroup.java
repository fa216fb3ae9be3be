/*
 * A vertical box with a row of buttons above a centred title label. FXML children go straight into
 * the row through the default property, and a right-hand border line separates neighbouring
 * groups.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A titled group of ribbon buttons: the buttons in a row, the title below them. */
@DefaultProperty("buttons")
public class RibbonComponentGroup extends VBox {
    /**
     * The buttons are spaced 2 pixels apart; getButtons exposes this box's children.
     */
    private final HBox buttons = new HBox(2);
    private final Label title = new Label();

    public RibbonComponentGroup() {
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER);
        // The row takes any spare height, so the title stays at the bottom.
        VBox.setVgrow(buttons, Priority.ALWAYS);
        getChildren().addAll(buttons, title);
        setPadding(new Insets(4));
        // Border colours run top, right, bottom, left, so only the right edge is drawn.
        setStyle("-fx-border-color: transparent #c0c0c0 transparent transparent;");
    }

    public ObservableList<Node> getButtons() {
        return buttons.getChildren();
    }

    public String getText() {
        return title.getText();
    }

    public void setText(String text) {
        title.setText(text);
    }
}
