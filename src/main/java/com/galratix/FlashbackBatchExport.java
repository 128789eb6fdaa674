/*
 * Client entry point for the batch-export extension; on client start it only logs a load message,
 * and it publicly exposes the mod id and a shared logger.
 */
package com.galratix;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point of the batch-export extension for Flashback.
 */
public class FlashbackBatchExport implements ClientModInitializer {

    public static final String MOD_ID = "galratix";
    public static final Logger LOGGER = LoggerFactory.getLogger("FlashbackBatchExport");

    @Override
    public void onInitializeClient() {
        LOGGER.info("[FlashbackBatchExport] loaded, hooking into Flashback's editor menu.");
    }
}
