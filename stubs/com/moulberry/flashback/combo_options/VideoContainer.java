// Stand-in for Flashback's video containers; a fixed table stands in for what FFmpeg supports.
package com.moulberry.flashback.combo_options;

import java.util.Arrays;

public enum VideoContainer implements ComboOption {
    MP4("mp4", false, new VideoCodec[]{VideoCodec.H264, VideoCodec.VP9}, AudioCodec.values()),
    WEBM("webm", true, new VideoCodec[]{VideoCodec.VP9}, new AudioCodec[]{AudioCodec.OPUS}),
    GIF("gif", false, new VideoCodec[]{VideoCodec.GIF}, new AudioCodec[0]),
    PNG_SEQUENCE("png", true, new VideoCodec[0], new AudioCodec[0]);

    private final String extension;
    private final boolean keepsTransparency;
    private final VideoCodec[] videoCodecs;
    private final AudioCodec[] audioCodecs;

    VideoContainer(String extension, boolean keepsTransparency, VideoCodec[] videoCodecs,
                   AudioCodec[] audioCodecs) {
        this.extension = extension;
        this.keepsTransparency = keepsTransparency;
        this.videoCodecs = videoCodecs;
        this.audioCodecs = audioCodecs;
    }

    public static VideoContainer[] findSupportedContainers(boolean transparent) {
        return Arrays.stream(values()).filter(c -> !transparent || c.keepsTransparency).toArray(VideoContainer[]::new);
    }

    public VideoCodec[] getSupportedVideoCodecs(boolean transparent) {
        return transparent && !keepsTransparency ? new VideoCodec[0] : videoCodecs.clone();
    }

    public AudioCodec[] getSupportedAudioCodecs() {
        return audioCodecs.clone();
    }

    public String extension() {
        return extension;
    }

    @Override
    public String text() {
        return name().replace('_', ' ');
    }
}
