package be.zalbera.ilabt.jfed.ui.javafx.util;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

/** Dialogs through which the programs ask the user for extra information, such as a key password. */
public class ExtraInfoCallBackGUIs {
    private static Window owner;

    private ExtraInfoCallBackGUIs() { }

    /** Sets the window the questions are shown over (null: none). */
    public static void prepareExtraInfoCallback(Window owner) {
        ExtraInfoCallBackGUIs.owner = owner;
    }

    /** Asks for the password of what is named; null when the user cancels. */
    public static char[] askPassword(String what) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        PasswordField passwordField = new PasswordField();
        dialog.setTitle("Password");
        dialog.setHeaderText("Password for " + what);
        dialog.getDialogPane().setContent(passwordField);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> answer = dialog.showAndWait();
        return answer.filter(b -> b == ButtonType.OK).isPresent() ? passwordField.getText().toCharArray() : null;
    }
}
