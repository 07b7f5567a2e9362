/*
 * Runtime-visible annotation carrying one optional name element.
 */
package app.garrivex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

    String name() default "";
}
