// Stand-in for Flashback's export job settings.
package com.moulberry.flashback.exporting;

import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.state.EditorState;

import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

public record ExportSettings(String name, EditorState editorState, Vec3 position, float yaw, float pitch,
                             int resolutionX, int resolutionY, int startTick, int endTick,
                             ExportProjection projection, float orthographicZoom, float framerate, boolean resetRng,
                             VideoContainer container, VideoCodec codec, String encoder, int bitrate,
                             boolean transparent, boolean ssaa, boolean noGui, boolean recordAudio,
                             boolean stereoAudio, AudioCodec audioCodec, Path output, String pngSequenceFormat) {
}
