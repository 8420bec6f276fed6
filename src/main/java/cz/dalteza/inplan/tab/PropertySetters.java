package cz.dalteza.inplan.tab;

import com.google.common.base.Strings;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.Datetime;
import cz.dalteza.inplan.tab.ann.DefaultBooleanValue;
import cz.dalteza.inplan.tab.ann.DefaultDoubleValue;
import cz.dalteza.inplan.tab.ann.DefaultIntValue;
import cz.dalteza.inplan.tab.ann.DefaultLongValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities that provide advanced property-parsing and setting logic -
 * beyond simple ways how to parse values.
 */
public class PropertySetters {

    private static final Logger log = LoggerFactory.getLogger(PropertySetters.class);

    /**
     * Creates all property setters for given class.
     *
     * @param cls the class to be parsed; it must have public fields
     *               with simple types like String, int, Double etc.
     * @param setterFactory Factory used to create PropertySetter for each field.
     * When parsing a field of an unsupported type, an exception is thrown.
     * @param <T> Type of parsed input values consumed by the setters
     * returned by {@code setterFactory}.
     * @return All property setters for class {@code cls}.
     */
    public static <T> List<PropertySetter<T>> createFor(Class<?> cls, PropertySetterFactory<T> setterFactory) {
        // getFields returns only public fields, inherited ones included; non-public fields get no
        // setter.
        Field[] fields = cls.getFields();
        List<PropertySetter<T>> res = new ArrayList<>(fields.length);
        for (Field field : fields) {

            Class<?> t = field.getType();
            // Only Nullable on the field itself counts; together with the default value, it
            // decides which wrapper is used below.
            boolean nullable = field.getAnnotationsByType(Nullable.class).length > 0;

            PropertySetter<T> ps;
            PropertySetter<T> basePs;
            // Dispatch is by type name, so primitive and boxed types take different factory
            // methods. Any other type fails here, when the setters are created, not later during a
            // parse.
            switch (t.getTypeName()) {
                case "java.lang.String": basePs = setterFactory.createStringSetter(field); break;
                case "int": basePs = setterFactory.createPrimIntSetter(field); break;
                case "java.lang.Integer": basePs = setterFactory.createIntegerSetter(field); break;
                // Plain long values are not supported; a long field must carry Datetime.
                case "long":
                    if (field.getAnnotation(Datetime.class) != null) {
                        basePs = setterFactory.createPrimLongDateSetter(field);
                    } else {
                        throw new IllegalStateException("Unsupported field type " + t.getTypeName());
                    }
                    break;
                case "java.lang.Long":
                    if (field.getAnnotation(Datetime.class) != null) {
                        basePs = setterFactory.createLongDateSetter(field);
                    } else {
                        throw new IllegalStateException("Unsupported field type " + t.getTypeName());
                    }
                    break;
                case "double": basePs = setterFactory.createPrimDoublePropertySetter(field); break;
                case "java.lang.Double": basePs = setterFactory.createDoublePropertySetter(field); break;
                case "boolean": basePs = setterFactory.createPrimBooleanPropertySetter(field); break;
                case "java.lang.Boolean": basePs = setterFactory.createBooleanPropertySetter(field); break;
                default:
                    throw new IllegalStateException("Unsupported field type " + t.getTypeName());
            }

            // take annotations and retrieve default value for this field
            Annotation defaultValueAnnotation;
            // Only the default annotation matching the field type is read; e.g. DefaultIntValue on
            // a String field is ignored. Date fields take DefaultLongValue.
            switch (t.getTypeName()) {
                case "java.lang.String": defaultValueAnnotation = field.getAnnotation(DefaultStringValue.class); break;
                case "int":
                case "java.lang.Integer": defaultValueAnnotation = field.getAnnotation(DefaultIntValue.class); break;
                case "long":
                case "java.lang.Long": defaultValueAnnotation = field.getAnnotation(DefaultLongValue.class); break;
                case "double":
                case "java.lang.Double": defaultValueAnnotation = field.getAnnotation(DefaultDoubleValue.class); break;
                case "boolean":
                case "java.lang.Boolean": defaultValueAnnotation = field.getAnnotation(DefaultBooleanValue.class); break;
                // Needed so defaultValueAnnotation is definitely assigned; types rejected by the
                // first switch never get here.
                default:
                    throw new IllegalStateException("Unsupported field type " + t.getTypeName());
            }

            Object defaultValue;
            try {
                // Every Default*Value annotation declares value(), read reflectively so one path
                // serves all five types. The result is boxed, e.g. DefaultIntValue(5) yields
                // Integer 5.
                defaultValue = defaultValueAnnotation != null
                        ? defaultValueAnnotation.annotationType().getMethod("value").invoke(defaultValueAnnotation)
                        : null;
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalStateException("Cannot extract default value for " + field);
            }

            // Without Nullable or a default, empty input makes parse throw. Otherwise empty input
            // sets the default, which is null for a nullable field that has none.
            if (!nullable && defaultValue == null) { // field is not nullable and has no default
                // add null checker which ensures a value is present
                ps = new NullChecker<>(basePs);
            } else {
                // there is a default value for this field, which may be null;
                // if default is null then parsing of an empty value shall result in a null value
                ps = new DefaultValuePropertySetter<>(field, basePs, defaultValue);
            }
            // Setters follow the order returned by getFields, which has no guaranteed order.
            res.add(ps);
            log.debug("Created field for class {}: {} - {} {}", cls.getSimpleName(), field.getName(), t.getTypeName(),
                    nullable ? "nullable" : "");
        }
        return res;
    }

    /**
     * {@link PropertySetter} that sets the default value to the field
     * when the parent setter has set nothing.
     * Used if the field is nullable or there's a default value for it.
     *
     * @param <T> input value type for parsing
     */
    private static class DefaultValuePropertySetter<T> implements PropertySetter<T> {

        /**
         * Wraps the type-specific setter; it writes the field itself only when the parent set
         * nothing.
         */
        private final Field field;
        private final PropertySetter<T> parent;
        private final Object defaultValue;

        /**
         * Prepares a default-value property setter.
         *
         * @param field The field to be set.
         * @param parent Parent to whom the parsing is delegated.
         * @param defaultValue Default value to be set if the input value is empty.
         */
        DefaultValuePropertySetter(Field field, PropertySetter<T> parent, Object defaultValue) {
            this.field = field;
            this.parent = parent;
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean parse(T s, @Nonnull Object target) throws IllegalAccessException, ParseException {
            // The parent returns false only when it left the field untouched. The result is always
            // true, because the field then holds a value, possibly null.
            if (!parent.parse(s, target)) { // value is empty, parent hasn't set anything to target's field
                // Field.set unboxes a boxed default for a primitive field, e.g. Integer 5 into an
                // int.
                field.set(target, defaultValue);
            }
            return true;
        }

        @Override
        public String getFieldName() {
            return parent.getFieldName();
        }

        @Override
        @Nullable
        public String getCustomError() {
            return parent.getCustomError();
        }
    }

    /**
     * Checks that if parent setter returns false (the parsed value was empty),
     * a RuntimeException is thrown and field remains unset.
     */
    private static class NullChecker<T> implements PropertySetter<T> {

        /**
         * Used only for fields with neither Nullable nor a default value.
         */
        private final PropertySetter<T> parent;

        /**
         * Prepares a property setter checker.
         *
         * @param parent Parent to whom the checking is delegated.
         */
        NullChecker(PropertySetter<T> parent) {
            this.parent = parent;
        }

        @Override
        public boolean parse(@Nullable T s, @Nonnull Object target) throws IllegalAccessException, ParseException {
            // An empty value is a hard error for this field; the exception is unchecked, so it
            // escapes the declared checked exceptions.
            if (!parent.parse(s, target)) {
                throw new RuntimeException("null or empty value in a non-null field");
            }
            return true;
        }

        @Override
        public String getFieldName() {
            return parent.getFieldName();
        }

        @Override
        @Nullable
        public String getCustomError() {
            return parent.getCustomError();
        }
    }

    /**
     * Base class for all property setters which need direct access
     * to the field they set.
     * <p>
     * Makes the field accessible.
     * <p>
     * Provides methods {@link #getFieldName()} and {@link #getCustomError()}
     * to avoid the need to re-implement them.
     */
    public static abstract class AbstractFieldPropertySetter<T> implements PropertySetter<T> {

        final Field field;

        final String customError;

        protected AbstractFieldPropertySetter(Field field) {
            this.field = field;
            // Lets subclasses write the field even when this package cannot otherwise reach its
            // declaring class.
            field.setAccessible(true);

            CustomError custErrAnn = field.getAnnotation(CustomError.class);
            // Null when the field has no CustomError, matching the Nullable contract of
            // getCustomError.
            customError = custErrAnn != null ? custErrAnn.value() : null;
        }

        @Override
        public String getFieldName() {
            return field.getName();
        }

        @Override
        public String getCustomError() {
            return customError;
        }
    }

    /**
     * Property setter for properties derived from a string.
     */
    public static abstract class AbstractStringPropertySetter extends AbstractFieldPropertySetter<String> {
        /**
         * If the input string is neither null nor empty, passes it
         * to the {@link #parseString(String, Object)} method.
         *
         * @param s the value to be parsed
         * @param target the target object
         * @return false if the input string is null or empty, true otherwise
         * @throws IllegalAccessException when not able to set value
         * @throws ParseException when not able to parse value
         */
        @Override
        public boolean parse(@Nullable String s, @Nonnull Object target)
                throws IllegalAccessException, ParseException {
            // Both null and "" count as empty; any other string, whitespace-only included, goes to
            // parseString.
            if (Strings.isNullOrEmpty(s)) {
                return false;
            }
            parseString(s, target);
            return true;
        }

        /**
         * Parses a single value from the input string
         * and sets it to the target's field.
         * @param s The input string.
         * @param target The target object.
         * @throws IllegalAccessException When not able to set value.
         * @throws ParseException When not able to parse value.
         */
        protected abstract void parseString(@Nonnull String s, @Nonnull Object target)
                throws IllegalAccessException, ParseException;

        /**
         * @param f The field to be set.
         */
        protected AbstractStringPropertySetter(Field f) {
            super(f);
        }
    }

}
