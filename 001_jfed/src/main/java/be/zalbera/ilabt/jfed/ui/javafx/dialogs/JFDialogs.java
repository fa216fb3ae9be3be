package be.zalbera.ilabt.jfed.ui.javafx.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/** Message dialogs on JavaFX's Alert: JFDialogs.create().title(..).message(..).showError(). */
public class JFDialogs {
    private Window owner;
    private String title;
    private String masthead;
    private String message;
    private ButtonType[] buttonTypes;

    private JFDialogs() { }

    public static JFDialogs create() {
        return new JFDialogs();
    }

    /** A Window, a Node (its window is used) or null; a window without a scene yet is left out. */
    public JFDialogs owner(Object owner) {
        if (owner instanceof Node) {
            owner = ((Node) owner).getScene() == null ? null : ((Node) owner).getScene().getWindow();
        }
        this.owner = (Window) owner;
        return this;
    }

    public JFDialogs title(String title) {
        this.title = title;
        return this;
    }

    public JFDialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public JFDialogs message(String message) {
        this.message = message;
        return this;
    }

    public JFDialogs buttonTypes(ButtonType... buttonTypes) {
        this.buttonTypes = buttonTypes;
        return this;
    }

    private Alert alert(Alert.AlertType type) {
        Alert alert = new Alert(type, message == null ? "" : message);
        if (buttonTypes != null) {
            alert.getButtonTypes().setAll(buttonTypes);
        }
        if (owner != null && owner.getScene() != null) { // a window without a scene cannot own a dialog
            alert.initOwner(owner);
        }
        if (title != null) {
            alert.setTitle(title);
        }
        alert.setHeaderText(masthead);
        alert.setResizable(true);
        return alert;
    }

    public Optional<ButtonType> showWarning() {
        return alert(Alert.AlertType.WARNING).showAndWait();
    }

    public Optional<ButtonType> showConfirm() {
        return alert(Alert.AlertType.CONFIRMATION).showAndWait();
    }

    public void showError() {
        alert(Alert.AlertType.ERROR).showAndWait();
    }

    public void showInformation() {
        alert(Alert.AlertType.INFORMATION).showAndWait();
    }

    /** An error dialog whose expandable part holds the stack trace. */
    public void showException(Throwable exception) {
        Alert alert = alert(Alert.AlertType.ERROR);
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        alert.getDialogPane().setExpandableContent(new TextArea(stackTrace.toString()));
        alert.showAndWait();
    }
}
