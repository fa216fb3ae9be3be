package org.controlsfx.dialog;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;
import javafx.util.Duration;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.Action;

/**
 * Stand-in for the old ControlsFX Dialog API (8.20), on JavaFX's own Dialog. Each action becomes
 * a button; show() waits until the dialog is closed and returns the action that closed it.
 */
public class Dialog {
    public static final Action ACTION_CANCEL = new DialogAction("Cancel", ButtonBar.ButtonType.CANCEL_CLOSE, true, true, false, e -> { });

    private final javafx.scene.control.Dialog<Action> dialog = new javafx.scene.control.Dialog<>();
    private final ObservableList<Action> actions = FXCollections.observableArrayList();

    /** @param owner a Window, a Node of a window, or null */
    public Dialog(Object owner, String title) {
        Window window = owner instanceof Window ? (Window) owner
                : owner instanceof Node && ((Node) owner).getScene() != null ? ((Node) owner).getScene().getWindow() : null;
        if (window != null) {
            dialog.initOwner(window);
        }
        dialog.setTitle(title);
        dialog.setResultConverter(buttonType -> null);
        actions.addListener((ListChangeListener<Action>) change -> updateButtons());
    }

    private void updateButtons() {
        dialog.getDialogPane().getButtonTypes().clear();
        for (Action action : actions) {
            DialogAction dialogAction = action instanceof DialogAction ? (DialogAction) action : null;
            ButtonType buttonType = new ButtonType(action.getText(), dialogAction != null ? dialogAction.getButtonType().getButtonData() : ButtonBar.ButtonType.OTHER.getButtonData());
            dialog.getDialogPane().getButtonTypes().add(buttonType);
            Button button = (Button) dialog.getDialogPane().lookupButton(buttonType);
            button.disableProperty().bind(action.disabledProperty());
            button.setDefaultButton(dialogAction != null && dialogAction.isDefault());
            button.setCancelButton(dialogAction != null && dialogAction.isCancel());
            button.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                action.handle(new ActionEvent(button, button));
                if (dialogAction == null || dialogAction.isClosing()) {
                    setResult(action);
                    hide();
                }
            });
        }
    }

    public void setMasthead(String masthead) {
        dialog.setHeaderText(masthead);
    }

    public void setGraphic(Node graphic) {
        dialog.setGraphic(graphic);
    }

    public void setContent(Node content) {
        dialog.getDialogPane().setContent(content);
    }

    public void setResizable(boolean resizable) {
        dialog.setResizable(resizable);
    }

    public ObservableList<Action> getActions() {
        return actions;
    }

    public void setResult(Action result) {
        dialog.setResult(result);
    }

    /** Shows the dialog and waits until it is closed; returns the closing action, or ACTION_CANCEL. */
    public Action show() {
        return dialog.showAndWait().orElse(ACTION_CANCEL);
    }

    public void hide() {
        if (dialog.getResult() == null) {
            dialog.setResult(ACTION_CANCEL);
        }
        dialog.close();
    }

    /** Shakes the dialog window sideways, to show the input was refused. */
    public void shake() {
        Window window = dialog.getDialogPane().getScene().getWindow();
        double x = window.getX();
        DoubleProperty offset = new SimpleDoubleProperty(0);
        offset.addListener((o, oldValue, newValue) -> window.setX(x + newValue.doubleValue()));
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(50), new KeyValue(offset, 10)),
                new KeyFrame(Duration.millis(100), new KeyValue(offset, -10)));
        timeline.setCycleCount(3);
        timeline.setOnFinished(e -> window.setX(x));
        timeline.play();
    }
}
