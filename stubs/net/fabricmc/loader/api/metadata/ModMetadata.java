// Stand-in for the Fabric Loader's ModMetadata (not served by any registry).
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();

    String getName();

    String getType();
}
