/*
 * Stand-in for io.realm.Realm (Realm Java database, not served by Maven Central): an in-memory
 * object store with the calls this app uses. Objects are kept by class and primary key (the field
 * marked @PrimaryKey, else the field named primaryKey) for the life of the process; transactions
 * run at once on the calling thread.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class Realm {

    static final Map<Class<?>, Map<Object, RealmObject>> STORE = new LinkedHashMap<>();

    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /**
     * Empty in this stub, unlike Realm, which loads its native library here.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Ignores the stored configuration in this stub; all instances share one in-memory store.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                STORE.put(object.getClass(), table);
            }
            table.put(primaryKeyOf(object), object);
        }
        return object;
    }

    /**
     * Runs at once on the calling thread in this stub, unlike Realm, which runs the transaction on
     * a background thread.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        try {
            synchronized (STORE) {
                transaction.execute(this);
            }
        } catch (RuntimeException e) {
            if (onError != null) {
                onError.onError(e);
            }
            return;
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    static Object primaryKeyOf(RealmObject object) {
        Field keyField = null;
        for (Class<?> c = object.getClass(); c != null && keyField == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)
                        || (keyField == null && field.getName().equals("primaryKey"))) {
                    keyField = field;
                }
            }
        }
        if (keyField == null) {
            return object;
        }
        return RealmQuery.valueOf(object, keyField.getName());
    }
}
