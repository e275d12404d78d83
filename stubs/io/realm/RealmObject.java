/*
 * Stand-in for io.realm.RealmObject (Realm Java, not served by Maven Central): the base of the
 * stored model classes; deleteFromRealm removes the object from the in-memory store.
 */
package io.realm;

import java.util.Map;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        synchronized (Realm.STORE) {
            Map<Object, RealmObject> table = Realm.STORE.get(getClass());
            if (table != null) {
                // An unstored object passes silently; Realm throws.
                table.values().remove(this);
            }
        }
    }
}
