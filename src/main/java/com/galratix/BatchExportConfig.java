/*
 * Reads and writes the batch export settings as pretty-printed JSON in a fixed file under the
 * Fabric config directory. load returns the parsed settings, or fresh settings seeded from
 * Flashback's export defaults when the file is absent, parses to null or any exception is thrown.
 * save creates the parent folder first and only logs write failures, so neither call throws an
 * IOException to its caller.
 */
package com.galratix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the batch export settings to a small JSON file.
 */
final class BatchExportConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("FlashbackBatchExport");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("galratix").resolve("batch_export.json");

    private BatchExportConfig() {}

    /** Loads saved settings, or seeds them from Flashback's own export defaults if none can be read. */
    static BatchExportSettings load() {
        try {
            if (Files.exists(FILE)) {
                BatchExportSettings loaded = GSON.fromJson(Files.readString(FILE), BatchExportSettings.class);
                // Gson returns null for an empty or whitespace-only file, which is treated the
                // same as a missing file.
                if (loaded != null) {
                    return loaded;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[FlashbackBatchExport] Failed to load batch export settings, falling back to defaults", e);
        }
        return BatchExportSettings.seedFromFlashbackDefaults();
    }

    /** Saves persistent settings to disk. */
    static void save(BatchExportSettings settings) {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(settings));
        } catch (IOException e) {
            LOGGER.warn("[FlashbackBatchExport] Failed to save batch export settings", e);
        }
    }
}
