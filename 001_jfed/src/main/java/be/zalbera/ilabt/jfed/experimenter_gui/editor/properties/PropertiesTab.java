package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import javafx.scene.control.Tab;

/**
 * Abstract base class for the tabs in the property panel
 */
public abstract class PropertiesTab extends Tab {

    /**
     * Property tabs cannot be closed by the user.
     */
    public PropertiesTab() {
        setClosable(false);
    }

    /***
     * Save the settings entered in the tab.
     */
    public abstract void save();

    /**
     * Validate the data entered in the tab
     *
     * @return a text representing the mistake that was made, or null if all was OK
     */
    public abstract String validateConfiguration();

}
