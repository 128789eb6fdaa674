/*
 * Lists the three ways a scene's export range can be chosen; each constant holds a translation key
 * that text() resolves through I18n for display in combo boxes.
 */
package com.galratix;

import com.moulberry.flashback.combo_options.ComboOption;

import net.minecraft.client.resources.language.I18n;

/**
 * How each scene's export range is determined.
 */
public enum RangeMode implements ComboOption {

    IN_OUT("galratix.range_mode.in_out"),

    KEYFRAMES("galratix.range_mode.keyframes"),

    FOOTAGE("galratix.range_mode.footage");

    private final String key;

    RangeMode(String key) {
        this.key = key;
    }

    @Override
    public String text() {
        return I18n.get(key);
    }
}
