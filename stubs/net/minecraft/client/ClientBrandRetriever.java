// Stand-in for Minecraft's ClientBrandRetriever (not served by any registry): a Fabric client's brand.
package net.minecraft.client;

public class ClientBrandRetriever {
    /**
     * Always "fabric" here; Minecraft gives the brand of the running client.
     */
    public static String getClientModName() {
        return "fabric";
    }
}
