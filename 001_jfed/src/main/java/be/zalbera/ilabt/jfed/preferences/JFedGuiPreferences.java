package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

/** The GUI preferences, kept in preferences.properties in the user data directory. */
public class JFedGuiPreferences {
    private final File file = new File(JFedUtils.getUserDataDirectory(), "preferences.properties");

    private synchronized Properties load() {
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties;
    }

    public boolean containsPreference(GuiPreferenceKey key) {
        return load().containsKey(key.name());
    }

    public String getString(GuiPreferenceKey key) {
        return load().getProperty(key.name(), key.getDefaultValue());
    }

    public boolean getBoolean(GuiPreferenceKey key) {
        return Boolean.parseBoolean(getString(key));
    }

    public boolean getBoolean(GuiPreferenceKey key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public synchronized void setString(GuiPreferenceKey key, String value) {
        Properties properties = load();
        if (value == null) {
            properties.remove(key.name());
        } else {
            properties.setProperty(key.name(), value);
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** The key pair of the PEM private key file the preferences name instead of the user's key, or null. */
    public SshKeyInfo getOverriddenSshKeyInfo() {
        String keyFile = getString(GuiPreferenceKey.PREF_SSHKEY_OVERRIDE_FILE);
        if (keyFile == null || keyFile.isEmpty()) {
            return null;
        }
        return readSshKeyInfo(keyFile);
    }

    /** The key pair of a PEM private key file (without password). */
    public static SshKeyInfo readSshKeyInfo(String keyFile) {
        try {
            final PrivateKey privateKey = KeyUtil.readPemPrivateKey(new String(Files.readAllBytes(new File(keyFile).toPath())), null);
            final PublicKey publicKey = KeyUtil.publicKeyOf(privateKey);
            return new SshKeyInfo() {
                @Override
                public PrivateKey getPrivateKey() {
                    return privateKey;
                }

                @Override
                public PublicKey getPublicKey() {
                    return publicKey;
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the SSH key file " + keyFile, e);
        }
    }
}
