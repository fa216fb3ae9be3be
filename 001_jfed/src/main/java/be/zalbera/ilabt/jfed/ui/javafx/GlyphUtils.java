/*
 * Builds ControlsFX glyph nodes from the FontAwesome glyph font, which is looked up once and
 * shared by every factory method here; the methods differ only in color, effect and preferred
 * size.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class GlyphUtils {
    private GlyphUtils() { }

    private static final GlyphFont FONT_AWESOME = GlyphFontRegistry.font("FontAwesome");

    public static Glyph createDialogGlyph(FontAwesome.Glyph glyph, Color color) {
        Glyph result = FONT_AWESOME.create(glyph).color(color).useGradientEffect();
        // The inline style fixes the font family and a 40px font size, which fits the 48x48
        // preferred box set next.
        result.setStyle("-fx-font-family: 'FontAwesome';  -fx-font-size: 40;");
        result.setPrefSize(48,48);
        return result;
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph) {
        Glyph result = FONT_AWESOME.create(glyph);
        // A 16x16 preferred size with the font's default color.
        result.setPrefSize(16,16);
        return result;
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph, Color color) {
        Glyph result = FONT_AWESOME.create(glyph).color(color);
        result.setPrefSize(16,16);
        return result;
    }

    public static Glyph createGlyph(FontAwesome.Glyph glyph) {
        // Sets no size or color, so the library defaults apply.
        return FONT_AWESOME.create(glyph);
    }
}
