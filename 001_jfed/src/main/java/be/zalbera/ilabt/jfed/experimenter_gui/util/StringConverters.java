/*
 * Provides two converters that turn a component manager or channel into the text of a choice list
 * entry. A null item becomes the empty string, and converting text back always throws
 * UnsupportedOperationException.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.rspec.model.Channel;

import javafx.util.StringConverter;

/** How component managers and channels are shown in the choice lists; the lists cannot be typed in. */
public class StringConverters {
    public static final StringConverter<ComponentManagerInfo> CMI_STRING_CONVERTER = new StringConverter<ComponentManagerInfo>() {
        @Override
        public String toString(ComponentManagerInfo cmi) {
            return cmi == null ? "" : cmi.getAuthority().getName();
        }

        @Override
        public ComponentManagerInfo fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };

    public static final StringConverter<Channel> CHANNEL_CONVERTER = new StringConverter<Channel>() {
        @Override
        public String toString(Channel channel) {
            if (channel == null) {
                return "";
            }
            // Falls back to the component id when the channel has no component name;
            // String.valueOf turns a null id into the text "null".
            return channel.getComponentName() != null ? channel.getComponentName() : String.valueOf(channel.getComponentId());
        }

        @Override
        public Channel fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };
}
