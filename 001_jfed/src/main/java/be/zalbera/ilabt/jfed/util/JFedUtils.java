package be.zalbera.ilabt.jfed.util;

import java.io.File;

public class JFedUtils {
    private JFedUtils() { }

    /** The directory ~/.ilabt where the programs keep the user's settings; null when it cannot be used. */
    public static File getUserDataDirectory() {
        File dir = new File(System.getProperty("user.home"), ".ilabt");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.canWrite() ? dir : null;
    }
}
