/*
 * Converts CSS-style color strings into java.awt.Color, choosing a branch by prefix: hex goes to
 * Color.decode, while rgb( and rgba( forms are split on commas into integer channels and, for
 * rgba, a float alpha.
 */
package cz.dalteza.inplan.util.html;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nullable;

public class HtmlColorParser
{
    /**
     * Parse HTML color from string. Supported formats are "#ff0000", "rgb(255, 0, 0)" and "rgba(255, 0, 0, 0.5)".
     */
    @Nullable
    public static Color parseHtmlColor(String color)
    {
        // Null or empty input yields null rather than an exception.
        if (Strings.isNullOrEmpty(color))
        {
            return null;
        }

        if (color.startsWith("#"))
        {
            return Color.decode(color);
        }

        if (color.startsWith("rgba("))
        {
            // Drops the five-character prefix and the last character, e.g. "rgba(255, 0, 0, 0.5)"
            // becomes "255, 0, 0, 0.5", four parts.
            List<String> components = Splitter.on(',').splitToList(color.substring(5, color.length() - 1));
            try
            {
                int r = Integer.parseInt(components.get(0).trim());
                int g = Integer.parseInt(components.get(1).trim());
                int b = Integer.parseInt(components.get(2).trim());
                float a = Float.parseFloat(components.get(3).trim());
                // Channels are scaled to 0..1 for the float constructor (255 becomes 1.0), so
                // alpha 0.5 passes unchanged.
                return new Color(r / 255f, g / 255f, b / 255f, a);
            }
            catch (NumberFormatException ignored)
            {
                // A non-numeric component makes the whole color null.
                return null;
            }
        }

        if (color.startsWith("rgb("))
        {
            List<String> components = Splitter.on(',').splitToList(color.substring(4, color.length() - 1));
            try
            {
                int r = Integer.parseInt(components.get(0).trim());
                int g = Integer.parseInt(components.get(1).trim());
                int b = Integer.parseInt(components.get(2).trim());
                return new Color(r / 255f, g / 255f, b / 255f);
            }
            catch (NumberFormatException ignored)
            {
                return null;
            }
        }

        // Any other form, such as a named color, is unsupported.
        return null;
    }
}
