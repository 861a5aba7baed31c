// Stand-in for the Fabric Loader's ModOrigin (not served by any registry): where a mod was found.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    enum Kind {
        PATH, NESTED, UNKNOWN
    }
}
