package cz.dalteza.inplan.tab;

import java.text.ParseException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returning false means the field was left untouched, which lets a PropertySetters wrapper either
 * apply a default or reject the empty value.
 */
public interface PropertySetter<T> {

    /**
     * Parses the input value and sets it to target's corresponding field.
     *
     * @param value input value
     * @param target target object
     * @return true if parsing and setting was successful, false if the field was not set because
     * the input value was empty
     * @throws IllegalAccessException if field cannot be set
     * @throws ParseException if input value cannot be parsed
     */
    boolean parse(@Nullable T value, @Nonnull Object target) throws IllegalAccessException, ParseException;

    /**
     * @return declared name of the field that is set by this property setter
     */
    String getFieldName();

    /**
     * @return custom error message to be displayed to the user if this field cannot be parsed/set
     */
    @Nullable
    String getCustomError();
}
