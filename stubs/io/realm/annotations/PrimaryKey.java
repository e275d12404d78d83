/*
 * Stand-in for io.realm.annotations.PrimaryKey (Realm Java, not served by Maven Central): marks
 * the field the in-memory Realm stand-in keys objects by.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
