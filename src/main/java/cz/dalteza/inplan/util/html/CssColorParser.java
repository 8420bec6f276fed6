/*
 * Turns CSS color strings into java.awt.Color values and formats them back as rgba() text. toColor
 * picks a parser by the string's leading prefix: hex goes straight to Color.decode, rgb and rgba
 * parse integer channels, hsl and hsla go through colorFromHsl and hueToRgb, and anything else is
 * looked up in the static named-color table. toRgbaString builds on toColor, so it accepts the
 * same inputs. Input that is not recognised, or whose values do not parse as numbers, yields null
 * (or an empty string from toRgbaString). Malformed structure, such as too few comma-separated
 * values, raises an exception instead.
 */
package cz.dalteza.inplan.util.html;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.awt.Color;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple CSS color parser.
 */
public class CssColorParser {

    /**
     * Parses a CSS color and returns a color corresponding to it. The color can be in the form of a hex value (eg. <code>#FF0000</code>), a HTML name (eg. <code>red</code>) or a CSS color (eg. <code>rgb(255, 0, 0)</code>).
     * @param cssColor The CSS color to be parsed.
     * @return a color corresponding to the given CSS color.
     */
    @Nullable
    public static Color toColor(final String cssColor) {
        // Null and empty input return null before any prefix check, so later branches can assume
        // at least one character.
        if (Strings.isNullOrEmpty(cssColor)) return null;

        // Prefix checks are case-sensitive and run on the untrimmed string, so " rgb(1,2,3)" or
        // "RGB(1,2,3)" fall through to the named-color lookup and return null. "rgba(" never
        // matches "rgb(" because the fourth character differs, so the order of those two branches
        // does not matter.
        if (cssColor.startsWith("#")) {
            return Color.decode(cssColor);
        } else if (cssColor.startsWith("rgba(")) {
            return rgbaToColor(cssColor);
        } else if (cssColor.startsWith("rgb(")) {
            return rgbToColor(cssColor);
        } else if (cssColor.startsWith("hsla(")) {
            return hslaToColor(cssColor);
        } else if (cssColor.startsWith("hsl(")) {
            return hslToColor(cssColor);
        } else {
            // Only the name lookup is trimmed and lower-cased. Replacing "gray" with "grey" lets
            // both spellings hit the table, whose keys use "grey"; for example "DarkGray" becomes
            // "darkgrey" and decodes #A9A9A9.
            String namedColor = htmlNamedColors.get(cssColor.trim().toLowerCase().replace("gray", "grey"));

            if (namedColor != null) return Color.decode(namedColor);
            return null;
        }
    }

    /**
     * Gets a string representation of the given color as RGBA.
     *
     * @param cs The CSS color.
     * @return a string representation of the color as RGBA.
     */
    @Nonnull
    public static String toRgbaString(final String cs) {
        // Delegates parsing to toColor, so any input it cannot read gives "" rather than null.
        Color color = toColor(cs);
        if (color == null) return "";
        // Full opacity prints as "1". Any other alpha is scaled to 0–1 and printed with two
        // decimals under Locale.ROOT, so the separator is a dot. For example, "rgba(255,0,0,0.5)"
        // stores alpha 128, and 128/255 ≈ 0.502 comes back as "rgba(255, 0, 0, 0.50)".
        return "rgba("
            + color.getRed() + ", "
            + color.getGreen() + ", "
            + color.getBlue() + ", "
            + (color.getAlpha() == 255 ? "1" : String.format(Locale.ROOT, "%.2f", color.getAlpha() / 255f))
            + ")";
    }

    @Nullable
    private static Color rgbToColor(final String rgb) {
        // Drops the "rgb(" prefix and assumes the last character is ")". Fewer than three
        // comma-separated values make parts.get throw IndexOutOfBoundsException, which is not
        // caught here.
        List<String> parts = Splitter.on(',').splitToList(rgb.substring(4, rgb.length() - 1));

        try {
            int r = Integer.parseInt(parts.get(0).trim());
            int g = Integer.parseInt(parts.get(1).trim());
            int b = Integer.parseInt(parts.get(2).trim());

            // Channels are divided by 255 and passed to the float constructor, which rejects
            // values outside 0–1, so the integers must lie within 0–255. Percentages or decimals
            // such as "50%" fail parseInt and return null.
            return new Color(r / 255f, g / 255f, b / 255f);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Nullable
    private static Color rgbaToColor(final String rgba) {
        // Same layout as rgbToColor, but it skips the five-character "rgba(" prefix and requires a
        // fourth value.
        List<String> parts = Splitter.on(',').splitToList(rgba.substring(5, rgba.length() - 1));

        try {
            int r = Integer.parseInt(parts.get(0).trim());
            int g = Integer.parseInt(parts.get(1).trim());
            int b = Integer.parseInt(parts.get(2).trim());
            // Alpha is read as a 0–1 fraction, e.g. "0.25", and is passed unscaled to the Color
            // constructor alongside the normalised channels.
            float a = Float.parseFloat(parts.get(3).trim());

            return new Color(r / 255f, g / 255f, b / 255f, a);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Splits "hsl(h, s%, l%)" into three raw strings and passes null alpha for an opaque result.
     * Trimming, percent stripping and number parsing are left to colorFromHsl.
     */
    public static Color hslToColor(final String hsl) {
        List<String> parts = Splitter.on(',').splitToList(hsl.substring(4, hsl.length() - 1));

        String hue = parts.get(0);
        String saturation = parts.get(1);
        String lightness = parts.get(2);

        return colorFromHsl(hue, saturation, lightness, null);
    }

    /**
     * Same split as hslToColor after the five-character "hsla(" prefix, with the fourth value
     * forwarded as the alpha string.
     */
    public static Color hslaToColor(final String hsla) {
        List<String> parts = Splitter.on(',').splitToList(hsla.substring(5, hsla.length() - 1));

        String hue = parts.get(0);
        String saturation = parts.get(1);
        String lightness = parts.get(2);
        String alpha = parts.get(3);

        return colorFromHsl(hue, saturation, lightness, alpha);
    }

    /**
     * Converts hue in degrees, plus saturation and lightness as percentages, into RGB fractions
     * using the standard HSL-to-RGB formula. A NumberFormatException from any of the four values
     * yields null.
     */
    @Nullable
    private static Color colorFromHsl(final String hueString, final String saturationString, final String lightnessString, @Nullable final String alphaString) {
        try {
            // Hue is normalised to turns, so 120 degrees becomes 0.333. Out-of-range hues are not
            // wrapped here; hueToRgb shifts each channel offset by at most one turn.
            float hue = Float.parseFloat(hueString.trim()) / 360.0f;
            // The last character is dropped unchecked, on the assumption that it is "%". So "50%"
            // gives 0.5, while "50" would parse as 5 and give 0.05.
            float saturation = Float.parseFloat(saturationString.trim().substring(0, saturationString.trim().length() - 1)) / 100.0f;
            float lightness = Float.parseFloat(lightnessString.trim().substring(0, lightnessString.trim().length() - 1)) / 100.0f;
            Float alpha = alphaString == null ? null : Float.parseFloat(alphaString.trim());

            float[] rgb = new float[3];
            // Zero saturation means a grey, so every channel equals the lightness and the hue is
            // ignored.
            if (saturation == 0) {
                rgb[0] = lightness;
                rgb[1] = lightness;
                rgb[2] = lightness;
            } else {
                // q is the upper bound of the channel range and p the lower bound. For hsl(120,
                // 100%, 50%), lightness is 0.5, so the second form applies: q = 0.5 + 1 − 0.5 = 1
                // and p = 2·0.5 − 1 = 0.
                float q = lightness < 0.5 ? lightness * (1.0f + saturation) : lightness + saturation - lightness * saturation;
                float p = 2.0f * lightness - q;
                // Red samples the hue a third of a turn ahead, green samples it as is, and blue a
                // third of a turn behind. For hue 0.333 this gives red at 0.667 → 0, green at
                // 0.333 → q = 1, and blue at 0 → 0, which is pure green.
                rgb[0] = hueToRgb(p, q, hue + (1.0f / 3.0f));
                rgb[1] = hueToRgb(p, q, hue);
                rgb[2] = hueToRgb(p, q, hue - (1.0f / 3.0f));
            }

            // Only the hsla path supplies alpha; without it, the three-argument constructor makes
            // the color fully opaque.
            if (alpha != null) {
                return new Color(rgb[0], rgb[1], rgb[2], alpha);
            }
            return new Color(rgb[0], rgb[1], rgb[2]);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Maps a hue offset t (in turns) to one channel value between p and q. The value rises from p
     * over the first sixth, stays at q until one half, falls back until two thirds, and stays at p
     * after that.
     */
    private static float hueToRgb(final float p, final float q, float t) {
        // A single wrap brings the ±1/3 shifted offsets back into 0–1; for example, 0 − 1/3
        // becomes 0.667.
        if (t < 0.0f) t += 1.0f;
        if (t > 1.0f) t -= 1.0f;
        // On the rising ramp, p = 0, q = 1 and t = 0.1 give 0 + 1·6·0.1 = 0.6.
        if (t < 1.0f / 6.0f) return p + (q - p) * 6.0f * t;
        if (t < 1.0f / 2.0f) return q;
        if (t < 2.0f / 3.0f) return p + (q - p) * ((2.0f / 3.0f) - t) * 6.0f;
        return p;
    }

    /**
     * Named-color table keyed by lower-case names with the "grey" spelling, matching the
     * normalisation in toColor. Values are "#RRGGBB" strings decoded on each lookup. Map.ofEntries
     * makes the map immutable and throws at class initialisation if a key is repeated.
     */
    private static final Map<String, String> htmlNamedColors = Map.ofEntries(
        new SimpleEntry<>("aliceblue", "#F0F8FF"),
        new SimpleEntry<>("antiquewhite", "#FAEBD7"),
        new SimpleEntry<>("aqua", "#00FFFF"),
        new SimpleEntry<>("aquamarine", "#7FFFD4"),
        new SimpleEntry<>("azure", "#F0FFFF"),
        new SimpleEntry<>("beige", "#F5F5DC"),
        new SimpleEntry<>("bisque", "#FFE4C4"),
        new SimpleEntry<>("black", "#000000"),
        new SimpleEntry<>("blanchedalmond", "#FFEBCD"),
        new SimpleEntry<>("blue", "#0000FF"),
        new SimpleEntry<>("blueviolet", "#8A2BE2"),
        new SimpleEntry<>("brown", "#A52A2A"),
        new SimpleEntry<>("burlywood", "#DEB887"),
        new SimpleEntry<>("cadetblue", "#5F9EA0"),
        new SimpleEntry<>("chartreuse", "#7FFF00"),
        new SimpleEntry<>("chocolate", "#D2691E"),
        new SimpleEntry<>("coral", "#FF7F50"),
        new SimpleEntry<>("cornflowerblue", "#6495ED"),
        new SimpleEntry<>("cornsilk", "#FFF8DC"),
        new SimpleEntry<>("crimson", "#DC143C"),
        new SimpleEntry<>("cyan", "#00FFFF"),
        new SimpleEntry<>("darkblue", "#00008B"),
        new SimpleEntry<>("darkcyan", "#008B8B"),
        new SimpleEntry<>("darkgoldenrod", "#B8860B"),
        new SimpleEntry<>("darkgrey", "#A9A9A9"),
        new SimpleEntry<>("darkgreen", "#006400"),
        new SimpleEntry<>("darkkhaki", "#BDB76B"),
        new SimpleEntry<>("darkmagenta", "#8B008B"),
        new SimpleEntry<>("darkolivegreen", "#556B2F"),
        new SimpleEntry<>("darkorange", "#FF8C00"),
        new SimpleEntry<>("darkorchid", "#9932CC"),
        new SimpleEntry<>("darkred", "#8B0000"),
        new SimpleEntry<>("darksalmon", "#E9967A"),
        new SimpleEntry<>("darkseagreen", "#8FBC8F"),
        new SimpleEntry<>("darkslateblue", "#483D8B"),
        new SimpleEntry<>("darkslategrey", "#2F4F4F"),
        new SimpleEntry<>("darkturquoise", "#00CED1"),
        new SimpleEntry<>("darkviolet", "#9400D3"),
        new SimpleEntry<>("deeppink", "#FF1493"),
        new SimpleEntry<>("deepskyblue", "#00BFFF"),
        new SimpleEntry<>("dimgrey", "#696969"),
        new SimpleEntry<>("dodgerblue", "#1E90FF"),
        new SimpleEntry<>("firebrick", "#B22222"),
        new SimpleEntry<>("floralwhite", "#FFFAF0"),
        new SimpleEntry<>("forestgreen", "#228B22"),
        new SimpleEntry<>("fuchsia", "#FF00FF"),
        new SimpleEntry<>("gainsboro", "#DCDCDC"),
        new SimpleEntry<>("ghostwhite", "#F8F8FF"),
        new SimpleEntry<>("gold", "#FFD700"),
        new SimpleEntry<>("goldenrod", "#DAA520"),
        new SimpleEntry<>("grey", "#808080"),
        new SimpleEntry<>("green", "#008000"),
        new SimpleEntry<>("greenyellow", "#ADFF2F"),
        new SimpleEntry<>("honeydew", "#F0FFF0"),
        new SimpleEntry<>("hotpink", "#FF69B4"),
        new SimpleEntry<>("indianred", "#CD5C5C"),
        new SimpleEntry<>("indigo", "#4B0082"),
        new SimpleEntry<>("ivory", "#FFFFF0"),
        new SimpleEntry<>("khaki", "#F0E68C"),
        new SimpleEntry<>("lavender", "#E6E6FA"),
        new SimpleEntry<>("lavenderblush", "#FFF0F5"),
        new SimpleEntry<>("lawngreen", "#7CFC00"),
        new SimpleEntry<>("lemonchiffon", "#FFFACD"),
        new SimpleEntry<>("lightblue", "#ADD8E6"),
        new SimpleEntry<>("lightcoral", "#F08080"),
        new SimpleEntry<>("lightcyan", "#E0FFFF"),
        new SimpleEntry<>("lightgoldenrodyellow", "#FAFAD2"),
        new SimpleEntry<>("lightgrey", "#D3D3D3"),
        new SimpleEntry<>("lightgreen", "#90EE90"),
        new SimpleEntry<>("lightpink", "#FFB6C1"),
        new SimpleEntry<>("lightsalmon", "#FFA07A"),
        new SimpleEntry<>("lightseagreen", "#20B2AA"),
        new SimpleEntry<>("lightskyblue", "#87CEFA"),
        new SimpleEntry<>("lightslategrey", "#778899"),
        new SimpleEntry<>("lightsteelblue", "#B0C4DE"),
        new SimpleEntry<>("lightyellow", "#FFFFE0"),
        new SimpleEntry<>("lime", "#00FF00"),
        new SimpleEntry<>("limegreen", "#32CD32"),
        new SimpleEntry<>("linen", "#FAF0E6"),
        new SimpleEntry<>("magenta", "#FF00FF"),
        new SimpleEntry<>("maroon", "#800000"),
        new SimpleEntry<>("mediumaquamarine", "#66CDAA"),
        new SimpleEntry<>("mediumblue", "#0000CD"),
        new SimpleEntry<>("mediumorchid", "#BA55D3"),
        new SimpleEntry<>("mediumpurple", "#9370D8"),
        new SimpleEntry<>("mediumseagreen", "#3CB371"),
        new SimpleEntry<>("mediumslateblue", "#7B68EE"),
        new SimpleEntry<>("mediumspringgreen", "#00FA9A"),
        new SimpleEntry<>("mediumturquoise", "#48D1CC"),
        new SimpleEntry<>("mediumvioletred", "#C71585"),
        new SimpleEntry<>("midnightblue", "#191970"),
        new SimpleEntry<>("mintcream", "#F5FFFA"),
        new SimpleEntry<>("mistyrose", "#FFE4E1"),
        new SimpleEntry<>("moccasin", "#FFE4B5"),
        new SimpleEntry<>("navajowhite", "#FFDEAD"),
        new SimpleEntry<>("navy", "#000080"),
        new SimpleEntry<>("oldlace", "#FDF5E6"),
        new SimpleEntry<>("olive", "#808000"),
        new SimpleEntry<>("olivedrab", "#6B8E23"),
        new SimpleEntry<>("orange", "#FFA500"),
        new SimpleEntry<>("orangered", "#FF4500"),
        new SimpleEntry<>("orchid", "#DA70D6"),
        new SimpleEntry<>("palegoldenrod", "#EEE8AA"),
        new SimpleEntry<>("palegreen", "#98FB98"),
        new SimpleEntry<>("paleturquoise", "#AFEEEE"),
        new SimpleEntry<>("palevioletred", "#D87093"),
        new SimpleEntry<>("papayawhip", "#FFEFD5"),
        new SimpleEntry<>("peachpuff", "#FFDAB9"),
        new SimpleEntry<>("peru", "#CD853F"),
        new SimpleEntry<>("pink", "#FFC0CB"),
        new SimpleEntry<>("plum", "#DDA0DD"),
        new SimpleEntry<>("powderblue", "#B0E0E6"),
        new SimpleEntry<>("purple", "#800080"),
        new SimpleEntry<>("red", "#FF0000"),
        new SimpleEntry<>("rosybrown", "#BC8F8F"),
        new SimpleEntry<>("royalblue", "#4169E1"),
        new SimpleEntry<>("saddlebrown", "#8B4513"),
        new SimpleEntry<>("salmon", "#FA8072"),
        new SimpleEntry<>("sandybrown", "#F4A460"),
        new SimpleEntry<>("seagreen", "#2E8B57"),
        new SimpleEntry<>("seashell", "#FFF5EE"),
        new SimpleEntry<>("sienna", "#A0522D"),
        new SimpleEntry<>("silver", "#C0C0C0"),
        new SimpleEntry<>("skyblue", "#87CEEB"),
        new SimpleEntry<>("slateblue", "#6A5ACD"),
        new SimpleEntry<>("slategrey", "#708090"),
        new SimpleEntry<>("snow", "#FFFAFA"),
        new SimpleEntry<>("springgreen", "#00FF7F"),
        new SimpleEntry<>("steelblue", "#4682B4"),
        new SimpleEntry<>("tan", "#D2B48C"),
        new SimpleEntry<>("teal", "#008080"),
        new SimpleEntry<>("thistle", "#D8BFD8"),
        new SimpleEntry<>("tomato", "#FF6347"),
        new SimpleEntry<>("turquoise", "#40E0D0"),
        new SimpleEntry<>("violet", "#EE82EE"),
        new SimpleEntry<>("wheat", "#F5DEB3"),
        new SimpleEntry<>("white", "#FFFFFF"),
        new SimpleEntry<>("whitesmoke", "#F5F5F5"),
        new SimpleEntry<>("yellow", "#FFFF00"),
        new SimpleEntry<>("yellowgreen", "#9ACD32")
    );

}
