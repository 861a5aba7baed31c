// Stand-in for Floodgate's API (not served by any registry): Floodgate gives a Bedrock player a
// UUID whose upper 64 bits are 0.
package org.geysermc.floodgate.api;

import java.util.UUID;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }
}
