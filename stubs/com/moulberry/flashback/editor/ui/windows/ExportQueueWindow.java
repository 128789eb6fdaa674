// Stand-in for Flashback's Export Queue window: lists the queued jobs while open.
package com.moulberry.flashback.editor.ui.windows;

import com.moulberry.flashback.exporting.ExportJobQueue;
import com.moulberry.flashback.exporting.ExportSettings;

import imgui.moulberry90.ImGui;

public class ExportQueueWindow {
    private static boolean open;

    public static void open() {
        open = true;
    }

    public static void render() {
        if (!open) {
            return;
        }
        ImGui.text("== Export Queue (" + ExportJobQueue.queuedJobs.size() + " jobs) ==");
        for (ExportSettings job : ExportJobQueue.queuedJobs) {
            ImGui.text(String.format("%s -> %s | ticks %d-%d | %dx%d @ %s fps | %s %s %s | bitrate %s | audio %s",
                    job.name(), job.output(), job.startTick(), job.endTick(), job.resolutionX(), job.resolutionY(),
                    job.framerate(), job.container(), job.codec(), job.encoder(),
                    job.bitrate() == 0 ? "maximum" : job.bitrate(), job.audioCodec()));
        }
    }
}
