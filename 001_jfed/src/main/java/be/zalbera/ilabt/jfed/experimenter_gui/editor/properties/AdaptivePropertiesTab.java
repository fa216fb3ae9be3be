package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import javafx.scene.control.Tab;

/**
 * A tab of the properties dialog that edits part of an object of type T, and is shown only when it
 * applies to the current settings of the dialog.
 */
public abstract class AdaptivePropertiesTab<T> extends Tab {

    public AdaptivePropertiesTab(String title) {
        super(title);
        // The tab cannot be closed by the user; whether it shows is decided by shouldBeVisible.
        setClosable(false);
    }

    /** Shows the settings of the object in the tab. */
    public abstract void load(T object);

    /** Writes the settings entered in the tab to the object. */
    public abstract void save(T object);

    /** Called each time the tab is selected. */
    public abstract void onTabShown();

    /**
     * Decides whether the tab is shown for the object's current settings.
     */
    public abstract boolean shouldBeVisible(T object);

    /** @return a text representing the mistake that was made, or null if all was OK */
    public abstract String validateConfiguration();
}
