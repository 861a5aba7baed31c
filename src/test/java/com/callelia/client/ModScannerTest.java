/*
 * Tests the client-side mod scan, its name cleanup and the brand it reports. The first test loads
 * jars from a temp game dir and then appends hand-built mod entries, one for each kind the scan
 * must drop, so only top-level mods remain. The last test starts a game and joins one player to
 * read the brand from the server log.
 */
package com.callelia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.TestGame;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import launcher.Launcher;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModScannerTest {

    @Test
    void leavesOutCoreBuiltinSubModuleAndNestedMods(@TempDir Path gameDir) throws Exception {
        TestGame.addMod(gameDir, "fabric-api", "Fabric API", TestGame.jar("fabric-rendering-v1", "Fabric Rendering (v1)"));
        TestGame.addMod(gameDir, "fabric-networking-api-v1", "Fabric Networking API (v1)");
        TestGame.addMod(gameDir, "mixinextras", "MixinExtras");
        TestGame.addMod(gameDir, "sodium", "Sodium", TestGame.jar("sodium-lib", "Sodium Library"));
        FabricLoader.load(gameDir);
        var mods = FabricLoader.getInstance().getAllMods();
        // The appended entries are a builtin-type mod, a mod with a parent, a mod with a nested
        // origin and a mod whose path points inside another jar; none of them may appear in the
        // result.
        mods.add(new FabricLoader.Mod("shipped", "Shipped", "builtin", ModOrigin.Kind.UNKNOWN, List.of(), Optional.empty()));
        mods.add(new FabricLoader.Mod("child", "Child", "fabric", ModOrigin.Kind.PATH, List.of(), mods.stream().findFirst()));
        mods.add(new FabricLoader.Mod("loose", "Loose", "fabric", ModOrigin.Kind.NESTED, List.of(), Optional.empty()));
        mods.add(new FabricLoader.Mod("inner", "Inner", "fabric", ModOrigin.Kind.PATH,
                List.of(Path.of("/mods/outer.jar!/META-INF/jars/inner.jar")), Optional.empty()));

        // The nested jars, the standalone API module and the mixin library drop out as well, and
        // the expected list also fixes the order.
        assertEquals(List.of("CalleLia", "Fabric API", "Sodium"), ModScanner.scanInstalledMods());
    }

    @Test
    void sanitizeStripsSuffixesRepeatedlyAndKeepsOriginalWhenNothingRemains() {
        // Suffixes in parentheses, in brackets or after a dash are stripped from the end one after
        // another, and inner runs of spaces collapse to one. Where stripping would leave nothing,
        // as in the third case, the trimmed input is kept.
        assertEquals("Sodium", ModScanner.sanitizeModName(" Sodium (0.6.0) [client] - beta (fix) "));
        assertEquals("Mod Menu", ModScanner.sanitizeModName("Mod  Menu \u2013 12.0"));
        assertEquals("(1.0) [x]", ModScanner.sanitizeModName("  (1.0) [x] "));
    }

    @Test
    void signatureModNamesTheClientBrand(@TempDir Path gameDir) throws Exception {
        // A mod with this id makes the client report its display name as the brand instead of the
        // default one.
        TestGame.addMod(gameDir, "nrcclient", "NoRisk Client");
        try (TestGame.Log log = new TestGame.Log()) {
            Launcher.start(gameDir);
            Launcher.join("Steve");
            assertTrue(log.text().contains("brand: NoRisk Client)"), log.text());
        }
    }
}
