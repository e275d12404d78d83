/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java, not served by Maven Central): holds the
 * file name the app asks for; the in-memory Realm stand-in keeps nothing on disk.
 */
package io.realm;

public class RealmConfiguration {

    private final String name;

    RealmConfiguration(String name) {
        this.name = name;
    }

    public String getRealmFileName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * A no-op here, unlike Realm's delete on schema change.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
