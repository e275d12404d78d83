/*
 * Stand-in for io.realm.RealmResults (Realm Java, not served by Maven Central): the list of
 * objects a query found, as a snapshot.
 */
package io.realm;

import java.util.ArrayList;

import io.reactivex.Flowable;

public class RealmResults<E> extends ArrayList<E> {

    public Flowable<RealmResults<E>> asFlowable() {
        // Emits once; Realm's re-emits on change.
        return Flowable.just(this);
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.STORE) {
            for (E object : this) {
                Realm.STORE.get(object.getClass()).remove(Realm.primaryKeyOf((RealmObject) object));
            }
        }
        clear();
        return true;
    }
}
