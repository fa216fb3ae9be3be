package be.zalbera.ilabt.jfed.ui.javafx.userlogin;

import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExtraInfoCallBackGUIs;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The login: the user picks the PEM file holding his certificate and private key. The user URN
 * is the certificate's URI subject alternative name; no server is contacted.
 */
@Singleton
public class UserLoginFactory {
    private final GeniUserProvider geniUserProvider;
    private final AuthorityList authorityList;

    @Inject
    public UserLoginFactory(GeniUserProvider geniUserProvider, AuthorityList authorityList) {
        this.geniUserProvider = geniUserProvider;
        this.authorityList = authorityList;
    }

    /**
     * Shows the login dialog; onFinished gets true once the user is logged in, false on cancel.
     * With wait, returns only after that.
     */
    public void showUserLogin(boolean wait, Window owner, Consumer<Boolean> onFinished) {
        TextField fileField = new TextField(new File(System.getProperty("user.home"), ".ssl/geni_cert.pem").getPath());
        fileField.setPrefColumnCount(40);
        Button browse = new Button("Browse...");
        browse.setOnAction(e -> {
            File file = new FileChooser().showOpenDialog(browse.getScene().getWindow());
            if (file != null) {
                fileField.setText(file.getPath());
            }
        });
        Label error = new Label();
        error.setTextFill(Color.RED);

        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Login");
        dialog.setHeaderText("Log in with your certificate and private key (PEM file)");
        dialog.getDialogPane().setContent(new VBox(10, new HBox(10, fileField, browse), error));
        ButtonType login = new ButtonType("Login", ButtonType.OK.getButtonData());
        dialog.getDialogPane().getButtonTypes().setAll(login, ButtonType.CANCEL);
        dialog.getDialogPane().lookupButton(login).addEventFilter(ActionEvent.ACTION, e -> {
            try {
                geniUserProvider.setLoggedInGeniUser(readUser(new File(fileField.getText())));
            } catch (Exception ex) {
                error.setText(ex.getMessage());
                e.consume();
            }
        });
        dialog.setOnHidden(e -> onFinished.accept(geniUserProvider.isUserLoggedIn()));
        if (wait) {
            dialog.showAndWait();
        } else {
            dialog.show();
        }
    }

    /** Reads the user's certificate and private key; asks for the password of an encrypted key. */
    GeniUser readUser(File file) throws Exception {
        String pem = new String(Files.readAllBytes(file.toPath()));
        X509Certificate certificate = KeyUtil.readPemCertificate(pem);
        if (certificate == null) {
            throw new Exception("No certificate in " + file);
        }
        PrivateKey privateKey = pem.contains("ENCRYPTED PRIVATE KEY")
                ? KeyUtil.readPemPrivateKey(pem, ExtraInfoCallBackGUIs.askPassword("the private key in " + file))
                : KeyUtil.readPemPrivateKey(pem, null);
        if (privateKey == null) {
            throw new Exception("No private key in " + file);
        }
        GeniUrn userUrn = null;
        if (certificate.getSubjectAlternativeNames() != null) {
            for (List<?> name : certificate.getSubjectAlternativeNames()) {
                GeniUrn urn = name.get(0).equals(6) ? GeniUrn.parse((String) name.get(1)) : null;
                if (urn != null && "user".equals(urn.getResourceType())) {
                    userUrn = urn;
                }
            }
        }
        if (userUrn == null) {
            throw new Exception("The certificate names no user URN (urn:publicid:IDN+authority+user+name)");
        }
        SfaAuthority authority = authorityList.finder().findByUrn(userUrn, AuthorityFinder.Purpose.CREATE_SLIVER);
        if (authority == null) {
            String tla = userUrn.getEncodedTopLevelAuthority_withoutSubAuth();
            authority = new SfaAuthority(new GeniUrn(tla, "authority", "sa"), tla, Collections.emptyMap(), "sa");
        }
        return new GeniUser(certificate, privateKey, userUrn, authority);
    }
}
