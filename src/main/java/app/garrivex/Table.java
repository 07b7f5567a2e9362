package app.garrivex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to identify the database table for an entity
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * Has no default, so every use must supply the table name.
     */
    String value();
}
