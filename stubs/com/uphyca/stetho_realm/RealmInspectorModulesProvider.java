/*
 * Plain stand-in for com.uphyca.stetho_realm.RealmInspectorModulesProvider (the Realm plug-in of
 * the Stetho debug bridge), handed to the Stetho stand-in at start; it inspects nothing.
 */
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.Stetho;

public class RealmInspectorModulesProvider implements Stetho.InspectorModulesProvider {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder withDeleteIfMigrationNeeded(boolean delete) {
            return this;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider();
        }
    }
}
