/*
 * Builds one PropertySetter per field type; PropertySetters.createFor chooses which method to call
 * from the field's type name.
 */
package cz.dalteza.inplan.tab;

import java.lang.reflect.Field;

public interface PropertySetterFactory<T> {

    PropertySetter<T> createStringSetter(Field f);

    PropertySetter<T> createPrimIntSetter(Field f);

    PropertySetter<T> createIntegerSetter(Field f);

    /**
     * Called only for long fields that carry Datetime, since createFor rejects unannotated long
     * fields.
     */
    PropertySetter<T> createPrimLongDateSetter(Field f);

    PropertySetter<T> createLongDateSetter(Field f);

    PropertySetter<T> createPrimDoublePropertySetter(Field f);

    PropertySetter<T> createDoublePropertySetter(Field f);

    PropertySetter<T> createPrimBooleanPropertySetter(Field f);

    PropertySetter<T> createBooleanPropertySetter(Field f);
}
