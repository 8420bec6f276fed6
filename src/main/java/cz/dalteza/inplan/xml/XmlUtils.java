package cz.dalteza.inplan.xml;

public class XmlUtils {

    /**
     * Removes characters XML 1.0 does not allow: controls below 0x20 other than tab, LF and CR,
     * all surrogates and 0xFFFE/0xFFFF. Since both surrogate halves are dropped, characters
     * outside the BMP are removed as well. A null argument throws NullPointerException.
     */
    public static String cleanupString(String s) {
        int cleanupFrom = -1;

        // This should be quick check (compared to the cleanup) to find the position
        // where we need to start removing characters from
        int l = s.length();
        for (int i = 0; i < l; ++i) {
            char ch = s.charAt(i);
            if (((ch < 0x0020) && (ch != 0x0009) && (ch != 0x000A) && (ch != 0x000D))
                    || ((ch >= 0xD800) && (ch < 0xE000)) || (ch >= 0xFFFE)) {
                cleanupFrom = i;
                break;
            }
        }

        // String has to be modified
        if (cleanupFrom >= 0) {
            StringBuilder sb = new StringBuilder();
            // Everything before the first invalid character is already known to be valid and is
            // copied in one block.
            sb.append(s, 0, cleanupFrom);

            for (int i = cleanupFrom; i < l; ++i) {
                char ch = s.charAt(i);

                // Exact negation of the test in the first loop, so both loops agree on which
                // characters are invalid.
                if (((ch >= 0x0020) || (ch == 0x0009) || (ch == 0x000A) || (ch == 0x000D))
                        && ((ch < 0xD800) || (ch >= 0xE000)) && (ch < 0xFFFE)) {
                    sb.append(ch);
                }
            }
            return sb.toString();
        // Nothing has to be cleaned since string contains only valid characters
        } else {
            // Returns the same instance, so callers can detect that no change was made with a
            // reference comparison.
            return s;
        }
    }
}
