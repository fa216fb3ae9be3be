package be.zalbera.ilabt.jfed.preferences;

/** The GUI preferences, each with the value it has until the user sets one. */
public enum GuiPreferenceKey {
    PREF_IS_DEMO("false"),
    PREF_SSHPROXY_USE_FOR_SSH("false"),
    PREF_SSHAGENT_USE("false"),
    PREF_SSHKEY_OVERRIDE_FILE(null),
    PREF_RSPECFOLDER_REQUEST(null);

    private final String defaultValue;

    GuiPreferenceKey(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
