/*
 * Stand-in for io.realm.annotations.Index (Realm Java, not served by Maven Central): marks an
 * indexed field; the in-memory Realm stand-in searches every field the same way.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
