package be.zalbera.ilabt.jfed.experimenter_gui.util;

import javafx.stage.FileChooser;

/**
 * File chooser settings shared by the experimenter GUI.
 */
public class FileUtils {
    /**
     * The description is shown in the chooser; the pattern limits the files listed.
     */
    public static final FileChooser.ExtensionFilter OUTPUT_EXTENSION_FILTER =
            new FileChooser.ExtensionFilter("Experiment output (*.xpo)", "*.xpo");
}
