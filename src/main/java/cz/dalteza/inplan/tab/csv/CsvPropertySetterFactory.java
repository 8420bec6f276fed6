/*
 * Converts CSV cell text into values for each field kind of the PropertySetterFactory interface,
 * returning one setter per field that writes through reflection. Dates and decimals use the
 * formats passed in from CsvLoader, while integers and booleans use the plain parseInt and
 * parseBoolean rules. Any exception thrown here is caught by CsvLoader.loadNext, which marks the
 * row invalid and, if enabled, logs it.
 */
package cz.dalteza.inplan.tab.csv;

import com.google.common.base.Strings;

import cz.dalteza.inplan.tab.PropertySetter;
import cz.dalteza.inplan.tab.PropertySetterFactory;
import cz.dalteza.inplan.tab.PropertySetters;
import cz.dalteza.inplan.xml.XmlUtils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.annotation.Nonnull;

class CsvPropertySetterFactory implements PropertySetterFactory<String> {
    private final DateFormat dateFormat;
    private final DateFormat dateTimeFormat;
    private final DecimalFormat numFormat;

    public CsvPropertySetterFactory(DateFormat dateFormat, DateFormat dateTimeFormat,
                                    DecimalFormat numFormat) {
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.numFormat = numFormat;
    }

    @Override
    public PropertySetter<String> createStringSetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException {
                // Text is passed through XmlUtils.cleanupString before it is stored.
                field.set(target, XmlUtils.cleanupString(s));
            }
        };
    }

    @Override
    public PropertySetter<String> createPrimIntSetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException {
                // Integer.parseInt accepts only an optional sign and digits, so an empty cell,
                // surrounding spaces or a value like 1.0 throw NumberFormatException and reject
                // the row.
                field.setInt(target, Integer.parseInt(s));
            }
        };
    }

    @Override
    public PropertySetter<String> createIntegerSetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException {
                // Same rule as the primitive setter, so an empty cell fails rather than storing
                // null.
                field.set(target, Integer.parseInt(s));
            }
        };
    }


    @Override
    public PropertySetter<String> createPrimLongDateSetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException, ParseException {
                // Empty text is rejected with its own message before any date parsing is tried.
                if (Strings.isNullOrEmpty(s))
                    throw new RuntimeException("null or empty value in String field");

                long time;
                // The full date-and-time pattern is tried first; if it fails, the date-only
                // pattern is tried, giving midnight of that day in the format's time zone, and if
                // that fails too its ParseException rejects the row. The stored long is epoch
                // milliseconds.
                try {
                    time = dateTimeFormat.parse(s).getTime();
                } catch (ParseException e) {
                    time = dateFormat.parse(s).getTime();
                }
                field.setLong(target, time);
            }
        };
    }

    @Override
    public PropertySetter<String> createLongDateSetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException, ParseException {
                long time;

                // Same two-step parse as the primitive setter, stored as a boxed Long; without the
                // empty check an empty cell fails in the date-only parse instead.
                try {
                    time = dateTimeFormat.parse(s).getTime();
                } catch (ParseException e) {
                    time = dateFormat.parse(s).getTime();
                }

                field.set(target, time);
            }
        };
    }


    @Override
    public PropertySetter<String> createPrimDoublePropertySetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException, ParseException {
                // DecimalFormat.parse reads the longest valid prefix, so trailing text is ignored:
                // 12.5x stores 12.5, while a cell with no leading number throws ParseException.
                // The result may be a Long or a Double, which doubleValue() covers.
                field.setDouble(target, numFormat.parse(s).doubleValue() );
            }
        };
    }

    @Override
    public PropertySetter<String> createDoublePropertySetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException, ParseException {
                // Same parsing as the primitive setter, stored as a boxed Double.
                field.set(target, numFormat.parse(s).doubleValue() );
            }
        };
    }

    @Override
    public PropertySetter<String> createPrimBooleanPropertySetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException {
                // Only true, in any letter case, gives true; every other cell, including an empty
                // one, becomes false, so boolean cells never reject a row.
                field.setBoolean(target, Boolean.parseBoolean(s));
            }
        };
    }

    @Override
    public PropertySetter<String> createBooleanPropertySetter(Field field) {
        return new PropertySetters.AbstractStringPropertySetter(field) {
            @Override
            public void parseString(@Nonnull String s, @Nonnull Object target)
                    throws IllegalAccessException {
                // Same rule as the primitive setter, stored as a boxed Boolean.
                field.set(target, Boolean.parseBoolean(s));
            }
        };
    }

}
