package app.garrivex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to identify columns in an entity
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();

    /**
     * Both flags default to false, so columns are nullable and non-unique unless set.
     */
    boolean unique() default false;

    boolean notNull() default false;
}
