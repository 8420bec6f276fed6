package cz.dalteza.inplan.tab.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the known classes of the annotated package.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PACKAGE })
public @interface KnownClasses {

    // Package-level annotation; runtime retention lets the listed classes be read reflectively.
    Class<?>[] value();
}
