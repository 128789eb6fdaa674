// Stand-in for Flashback's mod class: its config (config/flashback.json, read once) and the open replay's server.
package com.moulberry.flashback;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.moulberry.flashback.configuration.FlashbackConfigV1;
import com.moulberry.flashback.playback.ReplayServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

public class Flashback {
    /** Set by the launcher when it opens a replay. */
    public static ReplayServer replayServer;
    private static FlashbackConfigV1 config;

    public static FlashbackConfigV1 getConfig() {
        if (config == null) {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("flashback.json");
            try {
                config = Files.exists(file) ? new Gson().fromJson(Files.readString(file), FlashbackConfigV1.class) : null;
            } catch (IOException | JsonParseException e) {
                LoggerFactory.getLogger("Flashback").warn("Unreadable config {}", file, e);
            }
            if (config == null) {
                config = new FlashbackConfigV1();
            }
        }
        return config;
    }

    public static ReplayServer getReplayServer() {
        return replayServer;
    }
}
