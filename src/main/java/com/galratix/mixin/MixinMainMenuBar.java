/*
 * Hooks the end of Flashback's main menu bar rendering to add one menu item; clicking it opens the
 * batch export window, and that window is drawn on every menu-bar render.
 */
package com.galratix.mixin;

import com.galratix.BatchExportWindow;
import com.moulberry.flashback.editor.ui.windows.MainMenuBar;

import imgui.moulberry90.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "queue all scenes" entry to the end of Flashback's main menu bar
 */
@Mixin(MainMenuBar.class)
public class MixinMainMenuBar {

    @Inject(method = "renderInner", at = @At("TAIL"))
    private static void galratix$addQueueAllScenesButton(CallbackInfo ci) {
        // Text after "##" is hidden by ImGui but forms the item's ID, so the ID stays fixed
        // whatever the translated label says.
        if (ImGui.menuItem(I18n.get("galratix.menu.queue_all_scenes") + "##GalratixQueueAllScenes")) {
            BatchExportWindow.open();
        }
        // Called every frame, not only on the click frame, so the window keeps being drawn
        // afterwards.
        BatchExportWindow.render();
    }
}
