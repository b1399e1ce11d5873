/*
 * Stand-in for the Probelytics runtime annotation ClassMetadata (not served by any registry): it only
 * carries the ids that the instrumented classes are tagged with; nothing reads them.
 */
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface ClassMetadata {
    long clazz();
    long container();
    boolean user();
}
