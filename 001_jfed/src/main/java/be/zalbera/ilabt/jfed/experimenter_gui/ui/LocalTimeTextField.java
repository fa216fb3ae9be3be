/*
 * Keeps a LocalTime property and the field's text in step in both directions. Typing updates the
 * time whenever the text parses in the current format. A change of the time rewrites the text only
 * when the text does not already parse to that time, so typing is not disturbed. Losing focus,
 * pressing enter or switching the format rewrites the text from the time, discarding input that
 * does not parse.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;

/**
 * A text field holding a time of day, HH:mm or HH:mm:ss. The time changes when the text typed is
 * a valid time; leaving the field or pressing enter puts back the text of the current time.
 */
public class LocalTimeTextField extends TextField {
    private static final DateTimeFormatter WITH_SECONDS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter WITHOUT_SECONDS = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Starts at midnight, so the field never shows an empty time.
     */
    private final ObjectProperty<LocalTime> time = new SimpleObjectProperty<>(this, "time", LocalTime.MIDNIGHT);
    /**
     * Chooses the format for both parsing and display.
     */
    private boolean showSeconds = true;

    public LocalTimeTextField() {
        setPrefColumnCount(6);
        // Rewriting only on a mismatch stops the loop of text setting time and time setting text,
        // and leaves the text being typed alone.
        time.addListener((obs, oldTime, newTime) -> {
            if (!newTime.equals(parse(getText()))) {
                showTime();
            }
        });
        // Text that does not parse leaves the time unchanged.
        textProperty().addListener((obs, oldText, newText) -> {
            LocalTime parsed = parse(newText);
            if (parsed != null) {
                time.set(parsed);
            }
        });
        focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (!focused) {
                showTime();
            }
        });
        setOnAction(event -> showTime());
        showTime();
    }

    private LocalTime parse(String text) {
        try {
            LocalTime parsed = LocalTime.parse(text.trim(), showSeconds ? WITH_SECONDS : WITHOUT_SECONDS);
            // Without seconds, the parsed HH:mm keeps the current seconds and nanos: at 10:15:42,
            // typing "10:20" gives 10:20:42. This keeps the hidden seconds and lets the time
            // listener's equality check match.
            return showSeconds ? parsed : parsed.withSecond(time.get().getSecond()).withNano(time.get().getNano());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private void showTime() {
        setText(time.get().format(showSeconds ? WITH_SECONDS : WITHOUT_SECONDS));
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
        showTime();
    }

    public ObjectProperty<LocalTime> timeProperty() {
        return time;
    }

    public LocalTime getTime() {
        return time.get();
    }

    public void setTime(LocalTime time) {
        this.time.set(time);
    }
}
