// Stand-in for Flashback's config: its export defaults, and the defaults that a server or user may force.
package com.moulberry.flashback.configuration;

import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;

public class FlashbackConfigV1 {
    public InternalExport internalExport = new InternalExport();
    public ForceDefaultExportSettings forceDefaultExportSettings = new ForceDefaultExportSettings();

    public static class InternalExport {
        public String defaultExportPath;
        public int[] resolution = {1920, 1080};
        public float[] framerate = {60};
        public ExportProjection projection = ExportProjection.PERSPECTIVE;
        public float[] orthographicZoom = {1};
        public boolean resetRng;
        public boolean ssaa;
        public boolean noGui;
        public VideoContainer container;
        public VideoCodec videoCodec;
        public int[] selectedVideoEncoder = {0};
        public boolean useMaximumBitrate = true;
        public boolean transparentBackground;
        public boolean recordAudio = true;
        public boolean stereoAudio = true;
        public AudioCodec audioCodec = AudioCodec.AAC;
    }

    /** Each field is null unless forced. */
    public static class ForceDefaultExportSettings {
        public int[] resolution;
        public float[] framerate;
        public VideoContainer container;
        public VideoCodec videoCodec;
        public Boolean useMaximumBitrate;
        public Boolean recordAudio;
        public AudioCodec audioCodec;

        /** Copies the forced fields over the given export settings. */
        public void apply(InternalExport export) {
            if (resolution != null) export.resolution = resolution.clone();
            if (framerate != null) export.framerate = framerate.clone();
            if (container != null) export.container = container;
            if (videoCodec != null) export.videoCodec = videoCodec;
            if (useMaximumBitrate != null) export.useMaximumBitrate = useMaximumBitrate;
            if (recordAudio != null) export.recordAudio = recordAudio;
            if (audioCodec != null) export.audioCodec = audioCodec;
        }
    }
}
