/*
 * Converts between camel-case identifiers and underscore-separated forms. fromCamel inserts
 * underscores at word starts and upper- or lower-cases letters, while camelCase drops underscores
 * and capitalizes the letter after each one.
 */
package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class NameUtils {

    @Nonnull
	public static String toConstantCase(@Nonnull String s) {
		return fromCamel(s, true);
	}

    @Nonnull
	public static String toUnderscoreCase(@Nonnull String s) {
		return fromCamel(s, false);
	}

    @Nonnull
	private static String fromCamel(@Nonnull String s, boolean toUpper) {
		Preconditions.checkNotNull(s);
		int n = s.length();
		StringBuilder sb = new StringBuilder(n + 3);
		int lastT = 0;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			int t = Character.getType(c);
			switch (t) {
				case Character.UPPERCASE_LETTER:
					if (i > 0 && (lastT != Character.UPPERCASE_LETTER || (i < n - 1 && !Character.isUpperCase(s.charAt(i + 1))))) {
						sb.append('_');
					}
					if (toUpper) {
					    sb.append(c);
                    } else {
                        sb.append(Character.toLowerCase(c));
                    }
					break;
				case Character.LOWERCASE_LETTER:
					if (toUpper) {
					    sb.append(Character.toUpperCase(c));
                    } else {
                        sb.append(c);
                    }
					break;
				default:
					sb.append(c);
					break;
			}
			lastT = t;
		}
		return sb.toString();
	}

    @Nonnull
	public static String toCamelCaseCap(@Nonnull String s) {
		return camelCase(s, true);
	}

    @Nonnull
    public static String toCamelCase(@Nonnull String s) {
        return camelCase(s, false);
    }

    @Nonnull
	private static String camelCase(@Nonnull String s, boolean cap) {
        Preconditions.checkNotNull(s);

        boolean up = cap;
        int n = s.length();
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '_' && i < n - 1) {
                up = true;
                continue;
            }

            if (up) {
                sb.append(Character.toUpperCase(c));
                up = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }

        return sb.toString();
	}

}
