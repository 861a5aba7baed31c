// Stand-in for the Fabric Loader's main entrypoint type (not served by any registry).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
