package cz.dalteza.inplan.tab.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If the double field is not set by {@link cz.dalteza.inplan.tab.TabularLoader},
 * the default value defined by this annotation is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DefaultDoubleValue {

    // Read reflectively through value(); applied only to double or Double fields, where empty
    // input then sets this value.
    double value();
}
