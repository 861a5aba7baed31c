package com.callelia.client;

import com.callelia.CalleLia;
import com.callelia.network.AckPayload;
import com.callelia.network.ModListPayload;
import com.callelia.network.NetworkHandler;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.ClientBrandRetriever;

/**
 * Client-side entry point.
 * Registers the AckPayload receiver during CONFIGURATION phase,
 * scans mods locally when triggered by the server, and sends the
 * list back via ModListPayload.
 */
public class CalleLiaClient implements ClientModInitializer {
    /**
     * The payload codec must be registered before the AckPayload receiver, because the receiver is
     * keyed by that payload type.
     */
    @Override
    public void onInitializeClient() {
        CalleLia.LOGGER.info("CalleLia Client initializing for MC 26.1.2...");

        // Ensure the payload codec is registered on the client too
        NetworkHandler.registerClientPayload();

        // Register the AckPayload receiver in the CONFIGURATION phase
        ClientConfigurationNetworking.registerGlobalReceiver(AckPayload.TYPE,
            (payload, context) -> {
                CalleLia.LOGGER.info("Received server verification request - scanning mods...");

                // A fresh scan runs on every AckPayload, so a repeated request always gets a
                // current list rather than a cached one.
                List<String> modNames = ModScanner.scanInstalledMods();
                String clientBrand = detectClientBrand();
                // The reply goes back over the same configuration connection. Brand and names are
                // passed in the order the ModListPayload codec writes them.
                context.responseSender().sendPacket(new ModListPayload(clientBrand, modNames));

                CalleLia.LOGGER.info("Mod list sent ({} mods, brand: {})", modNames.size(), clientBrand);
            });

        CalleLia.LOGGER.info("CalleLia Client initialized.");
    }

    /**
     * Detect the client brand.
     *   1. ClientBrandRetriever API; if null or empty, "fabric" or "vanilla"
     *   2. Specific clients detected by mod signatures override this (NoRisk first)
     *   3. Otherwise the raw brand is mapped to "Fabric Client", "Quilt Client" or "Vanilla"
     */
    private static String detectClientBrand() {
        // The result is never null. A null or empty value from the retriever becomes "fabric" or
        // "vanilla", and every later branch assigns a non-null literal.
        String brand = null;

        // Try ClientBrandRetriever first
        try {
            // Any exception here is logged at debug level and handled like a null brand.
            brand = ClientBrandRetriever.getClientModName();
        } catch (Exception e) {
            CalleLia.LOGGER.debug("CalleLiaClient: ClientBrandRetriever failed: {}", e.getMessage());
        }

        // If ClientBrandRetriever returned null or empty, fall back to the loader
        if (brand == null || brand.isEmpty()) {
            if (FabricLoader.getInstance().isModLoaded("fabricloader")) {
                // "fabric" is a marker that the mapping below turns into "Fabric Client" unless a
                // mod signature matches first.
                brand = "fabric"; // temporary marker for detection
            } else {
                brand = "vanilla";
            }
        }

        // Try to detect specific clients by checking for their mod signatures
        // These overrule any raw brand detected above
        FabricLoader loader = FabricLoader.getInstance();

        // NoRisk Client
        if (loader.isModLoaded("nrcclient") || loader.isModLoaded("nrccompat")) {
            // The first matching signature wins. If several client mods are loaded, only the
            // earliest one in this chain is reported.
            brand = "NoRisk Client";
        }
        // Feather Client
        else if (loader.isModLoaded("feather")) {
            brand = "Feather Client";
        }
        // Lunar Client
        else if (loader.isModLoaded("lunarclient")) {
            brand = "Lunar Client";
        }
        // LabyMod
        else if (loader.isModLoaded("labymod")) {
            brand = "LabyMod";
        }
        // Badlion Client
        else if (loader.isModLoaded("badlionclient")) {
            brand = "Badlion Client";
        }
        // Rise Client
        else if (loader.isModLoaded("rise")) {
            brand = "Rise Client";
        }
        // PvPLand Client
        else if (loader.isModLoaded("pvpland") || loader.isModLoaded("pvplandclient")) {
            brand = "PvPLand Client";
        }
        // Meteor Client
        else if (loader.isModLoaded("meteor")) {
            brand = "Meteor Client";
        }
        // Inertia Client
        else if (loader.isModLoaded("inertia")) {
            brand = "Inertia Client";
        }
        // Rumble Client
        else if (loader.isModLoaded("rumble")) {
            brand = "Rumble Client";
        }
        // Vape Client
        else if (loader.isModLoaded("vape")) {
            brand = "Vape";
        }
        // Default Fabric - if we only have "fabric" marker, show "Fabric Client"
        else if ("fabric".equalsIgnoreCase(brand)) {
            brand = "Fabric Client";
        }
        // Default Quilt
        else if ("quilt".equalsIgnoreCase(brand)) {
            brand = "Quilt Client";
        }
        // Default Vanilla
        else if ("vanilla".equalsIgnoreCase(brand)) {
            brand = "Vanilla";
        }

        CalleLia.LOGGER.debug("CalleLiaClient: Final detected brand: {}", brand);
        return brand;
    }
}
