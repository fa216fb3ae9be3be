package be.zalbera.ilabt.jfed.experimenter_gui.util;

import java.time.format.DateTimeFormatter;

/** Date and time formats shown to the user. */
public class DateTimeUtils {
    /** For example "2024-03-01 14:05". */
    public static final DateTimeFormatter DATE_HOUR_MINUTES_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Holds constants only and cannot be instantiated.
     */
    private DateTimeUtils() { }
}
