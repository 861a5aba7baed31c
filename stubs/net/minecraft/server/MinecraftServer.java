// Stand-in for Minecraft's dedicated server (not served by any registry): the launcher passes one
// to the configuration events, which CalleLia does not read.
package net.minecraft.server;

public class MinecraftServer {
}
