// Stand-in for Flashback's main menu bar: Flashback's own part of it.
package com.moulberry.flashback.editor.ui.windows;

import imgui.moulberry90.ImGui;

public class MainMenuBar {
    public static void renderInner() {
        if (ImGui.menuItem("Export Queue")) {
            ExportQueueWindow.open();
        }
    }
}
