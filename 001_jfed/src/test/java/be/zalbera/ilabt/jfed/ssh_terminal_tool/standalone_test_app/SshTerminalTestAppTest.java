package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import static be.zalbera.ilabt.jfed.FxTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.FxTestSupport;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.sun.javafx.stage.StageHelper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs the app under a display (Xvfb), with an SSH server on 127.0.0.1 and xterm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SshTerminalTestAppTest {
    private static final BlockingQueue<String> shellUsers = new LinkedBlockingQueue<>();
    private static SshServer sshd;
    private static File pem;
    private static String home;
    private static byte[] allowedKey;
    private static File otherKey;

    @BeforeClass
    public static void setUp() throws Exception {
        home = System.setProperty("user.home", Files.createTempDirectory("home").toString());
        pem = new File(SshTerminalTestAppTest.class.getResource("/be/zalbera/ilabt/jfed/alice.pem").toURI());
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider());
        allowedKey = KeyUtil.readPemCertificate(new String(Files.readAllBytes(pem.toPath()))).getPublicKey().getEncoded();
        sshd.setPublickeyAuthenticator((user, key, session) -> Arrays.equals(allowedKey, key.getEncoded()));
        sshd.setShellFactory(channel -> {
            shellUsers.add(channel.getSession().getUsername());
            return InteractiveProcessShellFactory.INSTANCE.createShell(channel);
        });
        sshd.start();
        FxTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sshd.stop(true);
        System.setProperty("user.home", home);
    }

    private static Window window(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : fx(Window::getWindows)) {
                if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** On the FX thread: the first node of the selector (with the text). */
    private static <T extends Node> T find(Window window, String selector, Class<T> type, String text) {
        return window.getScene().getRoot().lookupAll(selector).stream().map(type::cast)
                .filter(n -> text == null || text.equals(((Labeled) n).getText())).findFirst().get();
    }

    private static String text(Window window, String id) throws Exception {
        return fx(() -> {
            Node node = find(window, id, Node.class, null);
            return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
        });
    }

    private static void click(Window window, String text) throws Exception {
        ButtonBase button = fx(() -> find(window, ".button", ButtonBase.class, text));
        Platform.runLater(button::fire);
    }

    private static long sshAgents() {
        return ProcessHandle.allProcesses().filter(p -> p.info().command().orElse("").endsWith("ssh-agent")).count();
    }

    private static Window startApp() throws Exception {
        SshTerminalTestApp app = new SshTerminalTestApp();
        app.init();
        Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                StageHelper.setPrimary(stage, true); // as Application.launch gives it to start
                app.start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return window("Login");
    }

    @Test
    public void a_logsInAndShowsTheSettings() throws Exception {
        Window login = startApp();
        String pemText = new String(Files.readAllBytes(pem.toPath()));
        File keyOnly = File.createTempFile("key", ".pem");
        Files.write(keyOnly.toPath(), pemText.substring(pemText.indexOf("-----BEGIN PRIVATE KEY")).getBytes());
        fx(() -> { find(login, ".text-field", TextInputControl.class, null).setText(keyOnly.getPath()); return null; });
        click(login, "Login");
        Thread.sleep(500);
        assertEquals("No certificate in " + keyOnly, fx(() -> ((Labeled) login.getScene().getRoot().lookup(".dialog-pane .content .label")).getText()));

        fx(() -> { find(login, ".text-field", TextInputControl.class, null).setText(pem.getPath()); return null; });
        click(login, "Login");

        Window main = window("jFed Ssh Terminal Test App");
        String key = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(KeyUtil.readPemCertificate(pemText).getPublicKey());
        assertEquals(key, text(main, "#sshKeyLabel"));
        assertEquals("alice", text(main, "#usernameLabel"));
        assertEquals("false", text(main, "#sshAgentEnabledLabel"));
    }

    @Test
    public void b_editsPreferencesThenOpensATerminalWithTheAgent() throws Exception {
        Window main = window("jFed Ssh Terminal Test App");
        click(main, "Edit preferences");
        Window preferences = window("Preferences");
        fx(() -> { find(preferences, ".check-box", CheckBox.class, "Add the key to ssh-agent and forward the agent").setSelected(true); return null; });
        click(preferences, "OK");
        for (int i = 0; i < 50 && !"true".equals(text(main, "#sshAgentEnabledLabel")); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", text(main, "#sshAgentEnabledLabel"));

        long agents = sshAgents();
        fx(() -> {
            find(main, "#testHostLabel", TextInputControl.class, null).setText("127.0.0.1");
            find(main, "#testPortLabel", TextInputControl.class, null).setText(Integer.toString(sshd.getPort()));
            return null;
        });
        click(main, "Open terminal");
        assertEquals("alice", shellUsers.poll(20, TimeUnit.SECONDS));
        assertEquals(agents + 1, sshAgents());

        SshAgentHelper.stopSshAgent();
        for (int i = 0; i < 50 && sshAgents() > agents; i++) {
            Thread.sleep(100);
        }
        assertEquals(agents, sshAgents());
    }

    @Test
    public void c_opensTheTerminalWithTheKeyOfThePreferences() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        otherKey = File.createTempFile("other", ".pem");
        Files.write(otherKey.toPath(), KeyUtil.privateKeyToAnyPem(keys.getPrivate()).getBytes());
        allowedKey = keys.getPublic().getEncoded();
        Window main = window("jFed Ssh Terminal Test App");
        click(main, "Edit preferences");
        Window preferences = window("Preferences");
        fx(() -> { find(preferences, ".check-box", CheckBox.class, "Add the key to ssh-agent and forward the agent").setSelected(false); return null; });
        fx(() -> { find(preferences, ".text-field", TextInputControl.class, null).setText(otherKey.getPath()); return null; });
        click(preferences, "OK");
        String key = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(keys.getPublic());
        assertTrue(FxTestSupport.waitFor(() -> key.equals(find(main, "#sshKeyLabel", TextInputControl.class, null).getText())));
        click(main, "Open terminal");
        assertEquals("alice", shellUsers.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void d_refusesAKeyFileWithoutAKeyAndShowsAFatalErrorAtStart() throws Exception {
        click(window("jFed Ssh Terminal Test App"), "Edit preferences");
        Window preferences = window("Preferences");
        fx(() -> { find(preferences, ".text-field", TextInputControl.class, null).setText(pem.getPath() + ".missing"); return null; });
        click(preferences, "OK");
        Window refused = window("SSH key file");
        assertTrue(fx(() -> ((DialogPane) refused.getScene().getRoot()).getContentText()).startsWith(pem.getPath() + ".missing does not exist"));
        click(refused, "OK");
        click(window("Preferences"), "Cancel");
        assertTrue(FxTestSupport.waitFor(() -> !preferences.isShowing()));
        assertEquals(otherKey.getPath(), new JFedGuiPreferences().getString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE));

        otherKey.delete(); // the next start cannot read the key file of the preferences
        Window login = startApp();
        fx(() -> { find(login, ".text-field", TextInputControl.class, null).setText(pem.getPath()); return null; });
        click(login, "Login");
        Window fatal = window("Fatal Error");
        assertEquals("A fatal error occurred!", fx(() -> ((DialogPane) fatal.getScene().getRoot()).getHeaderText()));
        click(fatal, "OK");
    }
}
