package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.scene.control.Tab;

/** A tab of the ribbon: its content is a row of RibbonComponentGroups. It cannot be closed. */
public class RibbonTab extends Tab {
    public RibbonTab() {
        setClosable(false);
    }
}
