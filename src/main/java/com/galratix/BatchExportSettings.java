package com.galratix;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.configuration.FlashbackConfigV1;

/**
 * All settings used to build an {@link com.moulberry.flashback.exporting.ExportSettings}
 * for a batch. Uses the same {@link com.moulberry.flashback.combo_options.VideoContainer}/{@link
 * com.moulberry.flashback.combo_options.VideoCodec}/{@link
 * com.moulberry.flashback.combo_options.AudioCodec} enums as Flashback directly.
 */
public class BatchExportSettings {

    /** Filename template, resolved by Flashback; %seq% uses the starting sequence number. */
    public String filenamePattern = "%scene%";

    /** Folder all videos are exported to. Empty falls back to Flashback's default export path, then the game dir. */
    public String outputFolder = "";

    /** How each scene's export time range is determined. */
    public RangeMode rangeMode = RangeMode.IN_OUT;

    /** Starting number used for %seq% in the filename pattern. */
    public int startingSequenceNumber = 1;

    // --- video settings ---
    public int[] resolution = new int[]{1920, 1080};
    /**
     * Single-element arrays, read at index 0. At export the framerate is raised to at least 1.
     */
    public float[] framerate = new float[]{60};
    public ExportProjection projection = ExportProjection.PERSPECTIVE;
    public float[] orthographicZoom = new float[]{1};
    public boolean resetRng = false;
    public boolean ssaa = false;
    public boolean noGui = false;

    /**
     * Null means no choice yet. At export, resolveContainerAndCodec picks the first supported
     * entries.
     */
    public VideoContainer container = null;
    public VideoCodec videoCodec = null;
    /**
     * Index into the codec's encoder list. If out of range, the first encoder is used.
     */
    public int[] selectedVideoEncoder = new int[]{0};
    /**
     * When true, bitrateText is ignored and a bitrate of 0 is sent.
     */
    public boolean useMaximumBitrate = true;
    public String bitrateText = "20m";
    /**
     * This also narrows which containers and codecs count as supported. It has effect only when
     * the replay sky is off.
     */
    public boolean transparentBackground = false;

    // --- audio settings ---
    public boolean recordAudio = true;
    public boolean stereoAudio = true;
    public AudioCodec audioCodec = AudioCodec.AAC;

    /**
     * Seeds the settings from Flashback's own export defaults.
     */
    static BatchExportSettings seedFromFlashbackDefaults() {
        // The filename pattern, output range mode, starting sequence number and bitrate text are
        // not read from the config and keep the defaults declared above.
        BatchExportSettings settings = new BatchExportSettings();

        FlashbackConfigV1 flashbackConfig = Flashback.getConfig();
        // Apply the config's forced default export settings to the internal export
        // settings, then read everything from there.
        flashbackConfig.forceDefaultExportSettings.apply(flashbackConfig.internalExport);

        settings.outputFolder = flashbackConfig.internalExport.defaultExportPath != null
                ? flashbackConfig.internalExport.defaultExportPath : "";
        // Arrays of an unexpected length are ignored, keeping the declared defaults. Clones keep
        // later edits here out of Flashback's own arrays.
        if (flashbackConfig.internalExport.resolution != null && flashbackConfig.internalExport.resolution.length == 2) {
            settings.resolution = flashbackConfig.internalExport.resolution.clone();
        }
        if (flashbackConfig.internalExport.framerate != null && flashbackConfig.internalExport.framerate.length == 1) {
            settings.framerate = flashbackConfig.internalExport.framerate.clone();
        }
        if (flashbackConfig.internalExport.projection != null) {
            settings.projection = flashbackConfig.internalExport.projection;
        }
        if (flashbackConfig.internalExport.orthographicZoom != null && flashbackConfig.internalExport.orthographicZoom.length == 1) {
            settings.orthographicZoom = flashbackConfig.internalExport.orthographicZoom.clone();
        }
        settings.resetRng = flashbackConfig.internalExport.resetRng;
        settings.ssaa = flashbackConfig.internalExport.ssaa;
        settings.noGui = flashbackConfig.internalExport.noGui;

        // This may be null or unsupported. It is checked and replaced only at export time.
        settings.container = flashbackConfig.internalExport.container;
        settings.videoCodec = flashbackConfig.internalExport.videoCodec;
        if (flashbackConfig.internalExport.selectedVideoEncoder != null && flashbackConfig.internalExport.selectedVideoEncoder.length == 1) {
            settings.selectedVideoEncoder = flashbackConfig.internalExport.selectedVideoEncoder.clone();
        }
        settings.useMaximumBitrate = flashbackConfig.internalExport.useMaximumBitrate;
        settings.transparentBackground = flashbackConfig.internalExport.transparentBackground;

        settings.recordAudio = flashbackConfig.internalExport.recordAudio;
        settings.stereoAudio = flashbackConfig.internalExport.stereoAudio;
        // A null codec from the config falls back to AAC, matching the declared default.
        settings.audioCodec = flashbackConfig.internalExport.audioCodec != null ? flashbackConfig.internalExport.audioCodec : AudioCodec.AAC;

        return settings;
    }
}
