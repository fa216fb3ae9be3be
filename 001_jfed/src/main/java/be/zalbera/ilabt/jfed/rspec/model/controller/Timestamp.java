package be.zalbera.ilabt.jfed.rspec.model.controller;

/**
 * A point in time (or a duration) of an experiment, in milliseconds since the start of a barrier segment.
 */
public class Timestamp {
    private final double millis;

    public Timestamp(double millis) {
        this.millis = millis;
    }

    public long toMillis() {
        return (long) millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(millis);
    }

    /** hh:mm:ss, e.g. 75000 ms gives 00:01:15 */
    @Override
    public String toString() {
        long s = toMillis() / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
