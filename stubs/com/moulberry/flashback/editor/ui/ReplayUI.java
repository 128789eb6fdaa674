// Stand-in for Flashback's editor UI scale, at scale 1.
package com.moulberry.flashback.editor.ui;

public class ReplayUI {
    public static float getUiScale() {
        return 1;
    }

    public static float scaleUi(float size) {
        return size * getUiScale();
    }
}
