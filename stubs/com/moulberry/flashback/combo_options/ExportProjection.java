// Stand-in for Flashback's export projections.
package com.moulberry.flashback.combo_options;

public enum ExportProjection implements ComboOption {
    PERSPECTIVE, ORTHOGRAPHIC, CUBE_MAP, EQUIRECTANGULAR;

    @Override
    public String text() {
        return name().replace('_', ' ');
    }
}
