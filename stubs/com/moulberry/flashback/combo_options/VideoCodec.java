// Stand-in for Flashback's video codecs; a fixed table stands in for the encoders found in FFmpeg.
package com.moulberry.flashback.combo_options;

public enum VideoCodec implements ComboOption {
    H264("libx264", "libopenh264"),
    VP9("libvpx-vp9"),
    GIF("gif");

    private final String[] encoders;

    VideoCodec(String... encoders) {
        this.encoders = encoders;
    }

    public String[] getEncoders() {
        return encoders.clone();
    }

    @Override
    public String text() {
        return name();
    }
}
