package be.zalbera.ilabt.jfed.rspec.parser;

import javax.xml.stream.Location;

/** An RSpec (or RSpec extension) that cannot be read; the location may be null. */
public class RspecParseException extends Exception {
    public RspecParseException(Location location, String message) {
        this(location, message, null);
    }

    public RspecParseException(Location location, String message, Throwable cause) {
        super(location == null ? message : message + " (line " + location.getLineNumber() + ", column " + location.getColumnNumber() + ")", cause);
    }
}
