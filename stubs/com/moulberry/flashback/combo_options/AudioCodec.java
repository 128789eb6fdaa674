// Stand-in for Flashback's audio codecs.
package com.moulberry.flashback.combo_options;

public enum AudioCodec implements ComboOption {
    AAC, OPUS;

    @Override
    public String text() {
        return name();
    }
}
