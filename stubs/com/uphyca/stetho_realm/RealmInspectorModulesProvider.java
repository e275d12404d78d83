/*
 * Stand-in for com.uphyca.stetho_realm.RealmInspectorModulesProvider (the Realm plug-in of the
 * Stetho debug bridge, not served by Maven Central), handed to Stetho at start. It gives Stetho its
 * default inspector modules; the in-memory Realm stand-in has no database file to show.
 */
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class RealmInspectorModulesProvider implements InspectorModulesProvider {

    private final Context context;

    private RealmInspectorModulesProvider(Context context) {
        this.context = context;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        // Gives only Stetho's default modules, unlike stetho-realm, which adds a view of Realm
        // databases.
        return new Stetho.DefaultInspectorModulesBuilder(context).finish();
    }

    public static class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder withDeleteIfMigrationNeeded(boolean delete) {
            return this;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(context);
        }
    }
}
