/*
 * Plain stand-in for com.facebook.stetho.Stetho (the Stetho debug bridge): the app's start calls
 * it to enable developer inspection; this stand-in accepts the set-up and starts nothing.
 */
package com.facebook.stetho;

import android.content.Context;

public class Stetho {

    public interface DumperPluginsProvider {
    }

    public interface InspectorModulesProvider {
    }

    public static class Initializer {
    }

    public static class InitializerBuilder {

        public InitializerBuilder enableDumpapp(DumperPluginsProvider provider) {
            return this;
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider provider) {
            return this;
        }

        public Initializer build() {
            return new Initializer();
        }
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(Context context) {
        return new DumperPluginsProvider() {
        };
    }

    public static void initialize(Initializer initializer) {
    }
}
