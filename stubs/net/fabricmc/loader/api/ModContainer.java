// Stand-in for the Fabric Loader's ModContainer (not served by any registry).
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    Optional<ModContainer> getContainingMod();

    ModOrigin getOrigin();
}
