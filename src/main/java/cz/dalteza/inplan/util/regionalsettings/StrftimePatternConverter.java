package cz.dalteza.inplan.util.regionalsettings;

import java.util.List;

import javax.annotation.Nonnull;

public class StrftimePatternConverter {
    /**
     * Order matters: longer symbols come before their prefixes (EEEE before EEE, MM before no M,
     * yyyy before yy, dd before d), so a short rule cannot consume part of a longer one.
     */
    private static final List<ConversionPattern> javaToStrFtime = List.of(
            new ConversionPattern("EEEE", "%A", "__1__"), // full day of week
            new ConversionPattern("EEE", "%a", "__2__"), // abbreviated day of week
            new ConversionPattern("MMMM", "%B", "__3__"), // full month name
            new ConversionPattern("MMM", "%b", "__4__"), // abbreviated month name
            new ConversionPattern("MM", "%m", "__5__"), // month (zero-padded)
            new ConversionPattern("dd", "%d", "__6__"), // day of month (zero-padded)
            new ConversionPattern("d", "%e", "__7__"), // day of month (space-padded)
            new ConversionPattern("HH", "%H", "__8__"), // hour in day (24h, zero-padded)
            new ConversionPattern("hh", "%I", "__9__"), // hour in am/pm (12h, zero-padded)
            new ConversionPattern("D", "%j", "__10__"), // day of year
            new ConversionPattern("mm", "%M", "__11__"), // minute in hour
            new ConversionPattern("SSS", "%L", "__12__"), // milliseconds
            new ConversionPattern("ss", "%S", "__13__"), // seconds
            new ConversionPattern("a", "%p", "__14__"), // am/pm marker
            new ConversionPattern("w", "%W", "__15__"), // week of year
            new ConversionPattern("yyyy", "%Y", "__16__"), // four-digit year
            new ConversionPattern("yy", "%y", "__17__") // two-digit year
    );

    private static record ConversionPattern(String javaSymbol, String strftimeSymbol, String tempSymbol) {
    }

    @Nonnull
    public static String javaToStrftime(@Nonnull String javaPattern) {
        String strFtimePattern = javaPattern;
        for (final ConversionPattern p : javaToStrFtime) {
            //uses regex that excludes text inside pattern quotes, e.g. /M'onth'/
            strFtimePattern = strFtimePattern.replaceAll(p.javaSymbol + "(?=(?:[^']*'[^']*')*[^']*$)", p.tempSymbol);
        }

        // The placeholders keep strftime output from being matched again by a later Java symbol.
        // Without them, "EEE" would become "%a", and the "a" rule would then turn that into "%%p".
        for (final ConversionPattern p : javaToStrFtime) {
            strFtimePattern = strFtimePattern.replaceAll(p.tempSymbol, p.strftimeSymbol);
        }
        // drop pattern quotes, keeping a doubled quote as a literal apostrophe
        strFtimePattern = strFtimePattern.replaceAll("'('?)", "$1");
        return strFtimePattern;
    }

    @Nonnull
    public static String strftimeToJava(@Nonnull String strFtimePattern) {
        String javaPattern = strFtimePattern;
        for (final ConversionPattern p : javaToStrFtime) {
            // uses regex that excludes text inside pattern quotes, e.g. /M'onth'/
            javaPattern = javaPattern.replaceAll(p.strftimeSymbol + "(?=(?:[^']*'[^']*')*[^']*$)", p.javaSymbol);
        }

        return javaPattern;
    }
}
