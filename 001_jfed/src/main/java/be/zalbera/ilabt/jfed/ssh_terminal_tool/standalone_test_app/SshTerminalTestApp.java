/*
 * Starts a Guice-backed JavaFX app that first checks that the user data directory can be reached,
 * then asks the user to log in and loads the FXML scene into the primary stage. A failed
 * filesystem check, a failed login and a window close request all lead to exit(). exit() asks the
 * task thread to stop, stops the ssh agent, then ends JavaFX and the JVM. A successful login calls
 * showMain, which has an empty body, so the stage keeps the scene loaded in start.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.UserLoginFactory;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExtraInfoCallBackGUIs;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.cathive.fx.guice.GuiceApplication;
import com.cathive.fx.guice.GuiceFXMLLoader;
import com.google.inject.Module;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTerminalTestApp extends GuiceApplication {
    private static final Logger LOG = LoggerFactory.getLogger(SshTerminalTestApp.class);
    private static final String SSH_TERMINAL_TEST_APP_FXML = "SshTerminalTestApp.fxml";

    static {
        // Runs once when the class is loaded, so the property is set before launch() starts
        // JavaFX.
        System.setProperty("java.awt.headless", "false"); // AWT must not run headless
    }

    @Inject
    private GuiceFXMLLoader loader;
    @Inject
    private UserLoginFactory userLoginFactory;
    @Inject
    private TaskThread taskThread;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init(final List<Module> modules) throws Exception {
    }

    @Override
    public void start(Stage stage) throws Exception {
        try {
            // A null data directory means nothing can be stored, so an error dialog is shown and
            // the app ends before any login is attempted.
            if (JFedUtils.getUserDataDirectory() == null) {
                JFDialogs.create()
                         .owner(stage)
                         .message("Please verify your security settings and try again.\n\nIf you are trying to run jFed through Safari on OS X, you need to change your Safari security settings.\n(cfr. http://doc.fed4fire.eu/firstexperiment.html#start-up-jfed)")
                         .masthead("jFed was unable to access the filesystem.")
                         .title("Fatal Error")
                         .showError();
                exit();
                return;
            }

            ExtraInfoCallBackGUIs.prepareExtraInfoCallback(stage.getOwner());

            // The callback gets the login result: true calls showMain, false ends the app through
            // exit().
            userLoginFactory.showUserLogin(true, null, (successfulLogin) -> {
                if (successfulLogin) {
                    showMain();
                }else{
                    exit();
                }
            });

            stage.setTitle("jFed Ssh Terminal Test App");
            stage.setOnCloseRequest((WindowEvent windowEvent) -> exit());

            // The FXML file is looked up next to this class, in the same package.
            final GuiceFXMLLoader.Result result = loader.load(SshTerminalTestApp.class.getResource(SSH_TERMINAL_TEST_APP_FXML));
            stage.setScene(new Scene(result.getRoot()));
            stage.show();
        } catch (Throwable ex) {
            LOG.error("Fatal error in jFed Ssh Terminal Test App Main Thread: " + ex.getMessage(), ex);
            JFDialogs.create()
                     .owner(stage)
                     .message("jFed Ssh Terminal Test App will terminate.")
                     .masthead("A fatal error occurred!")
                     .title("Fatal Error")
                     .showException(ex);
            // Rethrowing after the dialog hands the failure on to the JavaFX launcher.
            throw ex;
        }
    }

    private void showMain() {
    }

    public void exit() {
        LOG.info("Close was requested. Trying to terminate");

        // Shutdown order: background tasks are asked to stop and the ssh agent is stopped before
        // JavaFX and then the JVM are terminated.
        taskThread.requestStop();

        SshAgentHelper.stopSshAgent();

        Platform.exit();
        System.exit(0);
    }
}
