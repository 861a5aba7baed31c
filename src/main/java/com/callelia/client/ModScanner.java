package com.callelia.client;

import com.callelia.CalleLia;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Scans and sanitizes the client's installed mods.
 * Returns a List<String> with human-readable mod names.
 *
 * Excludes: core IDs, builtin type, Fabric sub-modules, Jar-in-Jar
 *           (containing mod check), NESTED origin, nested JAR URIs.
 */
public class ModScanner {

    /**
     * These IDs are dropped before any other check runs.
     */
    private static final Set<String> CORE_IDS = Set.of(
        "minecraft", "fabricloader", "java", "mixinextras"
    );

    // Suffix patterns – we strip repeatedly
    private static final Pattern PAREN_SUFFIX = Pattern.compile("\\s*\\([^)]*\\)\\s*$");
    private static final Pattern BRACKET_SUFFIX = Pattern.compile("\\s*\\[[^\\]]*\\]\\s*$");
    /**
     * The dash needs whitespace on both sides and only one word after it. "Mod - 0.5" becomes
     * "Mod", while "Mod-Extra" and "Mod - Extra Tools" are left alone.
     */
    private static final Pattern DASH_SUFFIX = Pattern.compile("\\s+[\\-\\u2013\\u2014]\\s+\\S+\\s*$");
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s{2,}");

    /**
     * Never throws and never returns null. On an error, the names gathered so far are still
     * returned. The set removes duplicates left after sanitizing and keeps first-seen order, so
     * "Foo (1.0)" and "Foo" yield one "Foo".
     */
    public static List<String> scanInstalledMods() {
        LinkedHashSet<String> uniqueNames = new LinkedHashSet<>();
        try {
            int totalMods = 0;
            // skipped counts only filtered entries. Mods with a null or empty name are neither
            // skipped nor listed, so the logged figures need not add up.
            int skipped = 0;
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                totalMods++;
                String id = mod.getMetadata().getId();

                // Skip core IDs
                if (CORE_IDS.contains(id)) {
                    CalleLia.LOGGER.debug("ModScanner: Skipping core ID: {}", id);
                    skipped++;
                    continue;
                }

                // Skip builtin type
                String modType = mod.getMetadata().getType();
                if ("builtin".equals(modType)) {
                    CalleLia.LOGGER.debug("ModScanner: Skipping builtin type: {}", id);
                    skipped++;
                    continue;
                }

                // Skip Fabric sub-modules (fabric-rendering-v1, etc.)
                // But NOT fabric-api itself
                if (id.startsWith("fabric-") && !id.equals("fabric-api")) {
                    CalleLia.LOGGER.debug("ModScanner: Skipping Fabric sub-module: {}", id);
                    skipped++;
                    continue;
                }

                // Skip mods contained in another mod (Jar-in-Jar)
                if (mod.getContainingMod().isPresent()) {
                    CalleLia.LOGGER.debug("ModScanner: Skipping JiJ sub-module: {} (parent: {})",
                            id, mod.getContainingMod().get().getMetadata().getId());
                    skipped++;
                    continue;
                }

                // Check origin
                var origin = mod.getOrigin();
                // The NESTED check and the "!/" URI check both exclude jars packed inside other
                // jars. The URI check covers PATH origins that still point into an archive.
                var originKind = origin.getKind();
                if (originKind == ModOrigin.Kind.NESTED) {
                    CalleLia.LOGGER.debug("ModScanner: Skipping NESTED origin: {}", id);
                    skipped++;
                    continue;
                }

                // Check if JAR URI contains nested separator (!/)
                if (originKind == ModOrigin.Kind.PATH) {
                    if (isNestedJarUri(origin)) {
                        CalleLia.LOGGER.debug("ModScanner: Skipping nested JAR URI: {}", id);
                        skipped++;
                        continue;
                    }
                }

                // Sanitize and add
                String rawName = mod.getMetadata().getName();
                // Entries without a name are dropped without a log line.
                if (rawName != null && !rawName.isEmpty()) {
                    String cleanName = sanitizeModName(rawName);
                    uniqueNames.add(cleanName);
                }
            }
            CalleLia.LOGGER.info("ModScanner: Found {} user-installed mods (filtered {} of {} total)",
                    uniqueNames.size(), skipped, totalMods);
        } catch (SecurityException e) {
            CalleLia.LOGGER.error("ModScanner: Security exception - {}", e.getMessage());
        } catch (Exception e) {
            CalleLia.LOGGER.error("ModScanner: Unexpected error - {}", e.getMessage());
        }
        return new ArrayList<>(uniqueNames);
    }

    /**
     * Check if a PATH-origin mod is actually from a nested JAR (URI contains "!/").
     * Errors count as not nested, so the mod is included.
     */
    private static boolean isNestedJarUri(ModOrigin origin) {
        try {
            List<Path> paths = origin.getPaths();
            // Only the first path is inspected. A missing or empty path list counts as not nested.
            if (paths == null || paths.isEmpty()) return false;
            String uriStr = paths.get(0).toUri().toString();
            if (uriStr.contains("!/")) {
                return true;
            }
        } catch (Exception e) {
            CalleLia.LOGGER.debug("ModScanner: URI check error (including mod): {}", e.getMessage());
        }
        return false;
    }

    /**
     * Strip common mod-list artifacts from the end of mod names:
     * - "(1.4.0-stable.4)" or "(version)"       – text in parentheses
     * - "[client]" / "[server]"                  – text in brackets
     * - "- 1.2.3" / "– 1.2.3"                   – single word after a spaced dash
     * - Multiple spaces                          – collapse
     * If nothing remains, the trimmed original name is returned.
     *
     * Examples of results:
     *   "FabricAPI (0.100.0+1.21.4)"      -> "FabricAPI"
     *   "CrystalLib [client]"             -> "CrystalLib"
     */
    static String sanitizeModName(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";

        String cleaned = raw.trim();

        // Keep stripping known suffix patterns until stable
        String prev;
        // One pass strips at most one suffix of each kind, in a fixed order, so the loop repeats
        // until nothing changes. "Mod (1.0) [client]" loses the bracket on the first pass and the
        // parentheses on the second.
        do {
            prev = cleaned;
            cleaned = PAREN_SUFFIX.matcher(cleaned).replaceAll("");
            cleaned = BRACKET_SUFFIX.matcher(cleaned).replaceAll("");
            cleaned = DASH_SUFFIX.matcher(cleaned).replaceAll("");
        } while (!cleaned.equals(prev));

        // Collapse multiple spaces
        cleaned = MULTI_SPACE.matcher(cleaned).replaceAll(" ").trim();

        // If stripping leaves nothing, the trimmed original is returned rather than an empty
        // string. For example, "(beta)" stays "(beta)".
        return cleaned.isEmpty() ? raw.trim() : cleaned;
    }
}
