package be.zalbera.ilabt.jfed.experimenter_gui.controller.util;

/**
 * The scale for how long the time in the command editor lasts depends on the zoom and the time coordinates. For example, at
 * a specific zoom level, 1 pixel is x milliseconds. This class translates the time coordinates to width coordinates and
 * vice versa. This scale also applies to the lengths of command widgets. Also, this scale is made global throughout the
 * command editor to keep all elements in the command editor synchronized (commands and base line go at the same rate).
 */
public class TimeCoordinateTranslator {
    /**
     * Single shared instance so every command editor component converts with the same zoom.
     */
    private static final TimeCoordinateTranslator instance = new TimeCoordinateTranslator();
    private final double MIN_ZOOM = 4;
    private final double MAX_ZOOM = 1024;
    private final double INIT_ZOOM = 16;
    private double zoom = INIT_ZOOM;
    private final long msPerPixel = 50;

    public static TimeCoordinateTranslator getInstance() {
        return instance;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void zoomIn() {
        // Halving the zoom shrinks milliseconds per pixel, so zooming in stretches time; the
        // result is clamped at MIN_ZOOM, e.g. 16 -> 8 -> 4 -> 4.
        zoom = ((zoom / 2.0) < MIN_ZOOM) ? MIN_ZOOM : (zoom / 2.0);
    }

    public void zoomOut() {
        // Doubling grows milliseconds per pixel up to MAX_ZOOM; from 16 it takes six steps to
        // reach 1024.
        zoom = ((zoom * 2.0) > MAX_ZOOM) ? MAX_ZOOM : (zoom * 2.0);
    }

    public void resetZoom() {
        zoom = INIT_ZOOM;
    }

    public boolean isMinZoom() {
        // Exact equality works because zoomIn and zoomOut land on MIN_ZOOM or MAX_ZOOM exactly; a
        // value given to setZoom is not clamped and may never match.
        return zoom == MIN_ZOOM;
    }

    public boolean isMaxZoom() {
        return zoom == MAX_ZOOM;
    }

    /**
     *
     * @param width width coordinate to transform into a time coordinate (in ms)
     * @return time in ms
     */
    public long translateWidthToTime(double width) {
        // The product is truncated to whole ms; at zoom 16 one pixel is 50 * 16 = 800 ms, so
        // width 10 gives 8000.
        return (long) (width * (msPerPixel * zoom));
    }

    /**
     *
     * @param t time coordinate (in ms) to transform into a width coordinate
     * @return the corresponding width
     */
    public double translateTimeToWidth(double t) {
        // Inverse of translateWidthToTime: at zoom 16, 8000 ms maps back to 8000 / 800 = 10.0
        // pixels, apart from the truncation on the way to time.
        return (1.0 * t) / (msPerPixel * zoom);
    }


}
