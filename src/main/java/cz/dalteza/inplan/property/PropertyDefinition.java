/*
 * Describes one named, typed property carried by entities of a single Propertized class, and
 * converts between raw strings and typed values through its PropertyType. Values are parsed with
 * toValue, which reports any parse failure as IllegalArgumentException; date-times become epoch
 * milliseconds. Definitions are equal by name alone, and a fixed bidirectional table maps each
 * supported entity class to a short name.
 */
package cz.dalteza.inplan.property;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.StringParser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;

import javax.annotation.Nonnull;

/**
 * Property definition for {@link Propertized} entities. The effectivity is the {@link Propertized} class
 * for which the property is used.
 */
public class PropertyDefinition {

    /**
     * Each constant's toTypeValue does the parsing; valueClass is the Java type of the parsed
     * result, so DATETIME and DURATION both hold Long.
     */
    public enum PropertyType {
        LONG(Long.class) {
            @Override
            public Object toTypeValue(String s) {
                return StringParser.parseExcelLong(s);
            }
        },
        DOUBLE(Double.class) {
            @Override
            public Object toTypeValue(String s) {
                return StringParser.parseExcelDouble(s);
            }
        },
        STRING(String.class) {
            @Override
            public Object toTypeValue(String s) {
                return s;
            }
        },
        DATETIME(Long.class) {
            @Override
            public Object toTypeValue(String s) {
                // Text shorter than 17 characters, or with no dash at index 4 after a four-digit
                // year, is read as a plain number rather than a date-time.
                int len = s.length();
                if (len < 17 || s.charAt(4) != '-') {
                    return StringParser.parseExcelLong(s);
                }

                // An offset written as +HH puts its sign three characters from the end, and +HH:mm
                // puts it six from the end; a sign at either place selects the zoned format.
                char offsetSep = s.charAt(len - 3);
                char offsetSep2 = s.charAt(len - 6);

                if (offsetSep == '+' || offsetSep == '-' || offsetSep2 == '+' || offsetSep2 == '-') {
                    return ZonedDateTime.parse(s, ZONED_DT).toInstant().toEpochMilli();
                } else {
                    // Without an offset, the local date-time is placed in the JVM's default zone,
                    // so the same text can give different milliseconds on machines with different
                    // zone settings.
                    return LocalDateTime.parse(s, LOCAL_DT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
            }
        },
        BOOLEAN(Boolean.class) {
            @Override
            public Object toTypeValue(String s) {
                return Boolean.valueOf(s);
            }
        },
        DURATION(Long.class) {
            @Override
            public Object toTypeValue(String s) {
                return StringParser.parseExcelLong(s);
            }
        },
        ;

        /**
         * Parses year-month-day, a space, hour:minute:second and an optional fraction of one to
         * nine digits after a dot; the year takes 4 to 19 digits.
         */
        private static final DateTimeFormatter LOCAL_DT = new DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR_OF_ERA, 4, 19, SignStyle.NORMAL)
                .appendLiteral('-')
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .appendLiteral('-')
                .appendValue(ChronoField.DAY_OF_MONTH, 2)
                .appendLiteral(' ')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .optionalStart()
                .appendLiteral('.')
                .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, false)
                .optionalEnd()
                .toFormatter();

        /**
         * Same layout followed by an offset; a zero offset is printed as +00.
         */
        private static final DateTimeFormatter ZONED_DT = new DateTimeFormatterBuilder().append(LOCAL_DT)
                .appendOffset("+HH:mm", "+00").toFormatter();

        private final Class<?> valueClass;

        PropertyType(Class<?> valueClass) {
            this.valueClass = valueClass;
        }

        abstract Object toTypeValue(String s);

        /**
         * Converts given value string to the specified type.
         */
        public Object toValue(String s) {
            try {
                return toTypeValue(s);
            } catch (Exception e) {
                // Any exception from parsing, including a DateTimeParseException from the
                // date-time branch, becomes this IllegalArgumentException naming the text and the
                // type.
                throw new IllegalArgumentException("Conversion of value \"" + s + "\" to type " + name() + " failed.");
            }
        }

        /**
         * Converts given value (compatible to the type) to string.
         */
        public String asString(Object value) {
            // Uses toString, so a DATETIME value comes back as its epoch-millisecond number rather
            // than the date-time text it was parsed from.
            return value.toString();
        }

        public final Class<?> getValueClass() {
            return valueClass;
        }
    }

    private final String name;

    private final PropertyType type;

    private final String label;

    private final String description;

    /**
     * The Propertized class whose instances carry this property; PropertyDefinitions groups
     * definitions by it.
     */
    private final Class<? extends Propertized> effectivity;

    private final boolean visible;

    public PropertyDefinition(
            @Nonnull String name,
            @Nonnull PropertyType type,
            @Nonnull String label,
            @Nonnull String description,
            @Nonnull Class<? extends Propertized> effectivity,
            boolean visible) {
        // Every argument except visible must be non-null; checkNotNull throws NullPointerException
        // otherwise.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(label);
        Preconditions.checkNotNull(description);
        Preconditions.checkNotNull(effectivity);

        this.name = name;
        this.type = type;
        this.label = label;
        this.description = description;
        this.effectivity = effectivity;
        this.visible = visible;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public PropertyType getType() {
        return type;
    }

    @Nonnull
    public String getLabel() {
        return label;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    @Nonnull
    public Class<? extends Propertized> getEffectivity() {
        return effectivity;
    }

    /**
     * Returns if the property is important, that means, its name begins with '!'.
     */
    public boolean isImportant() {
        return getName().startsWith("!");
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int hashCode() {
        // The hash uses the name only, matching equals, so definitions that differ only in type,
        // label or effectivity hash alike and are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyDefinition)) {
            return false;
        }

        PropertyDefinition that = (PropertyDefinition) o;

        return name.equals(that.name);
    }

    @Override
    public String toString() {
        return "PropertyDefinition{"
                + "name='" + name + '\''
                + ", type=" + type
                + ", label='" + label + '\''
                + ", description='" + description + '\''
                + ", effectivity=" + effectivity
                + '}';
    }

    /**
     * Immutable and one-to-one, so inverse() turns a short name back into its class; a repeated
     * class or name would make build throw.
     */
    public static final BiMap<Class<? extends Propertized>, String> PROPERTY_EFFECTIVITY_NAMES;

    static {
        ImmutableBiMap.Builder<Class<? extends Propertized>, String> bob = ImmutableBiMap.builder();
        bob.put(GeneralizedOrderRequest.class, "gor");
        bob.put(GeneralizedActionRequest.class, "gar");
        bob.put(SupplyRequest.class, "sr");
        bob.put(CustomerRequest.class, "cr");
        bob.put(Material.class, "material");
        bob.put(Product.class, "product");
        bob.put(Workplace.class, "workplace");
        bob.put(RebuildType.class, "rt");
        bob.put(Action.class, "action");
        bob.put(CumulativeAction.class, "cumact");
        PROPERTY_EFFECTIVITY_NAMES = bob.build();
    }

}
