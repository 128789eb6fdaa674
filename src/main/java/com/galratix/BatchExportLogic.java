/*
 * Turns batch export settings and a scene selection into Flashback export jobs. queueScenes checks
 * the editor, player and container, and derives the codec, encoder, bitrate and output folder
 * once. For each selected scene it takes a write lock to switch scenes, computes the tick range
 * with computeRange, copies the editor state, and resolves a filename that neither a file nor a
 * queued job already uses. It then appends the job to the shared ExportJobQueue.queuedJobs list.
 * The editor's scene index and the shared Utils.exportSequenceCount both change along the way;
 * only the scene index is restored at the end.
 */
package com.galratix;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.Utils;
import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.editor.ui.windows.ExportQueueWindow;
import com.moulberry.flashback.exporting.ExportJobQueue;
import com.moulberry.flashback.exporting.ExportSettings;
import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FileUtil;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The batch worker: for every selected scene it switches the editor to that
 * scene, snapshots the resulting {@link EditorState}, resolves a unique output
 * filename, and enqueues an {@link ExportJobQueue} export job. The Export Queue
 * window is opened afterwards if any jobs were queued.
 */
public final class BatchExportLogic {

    private static final Logger LOGGER = LoggerFactory.getLogger("FlashbackBatchExport");

    private BatchExportLogic() {}

    /**
     * Queues one export job per selected scene.
     *
     * @param settings       the panel settings for every job except the per-scene name/range
     * @param selectedScenes which scenes to export (indexed like {@link EditorState#getScenes(long)})
     * @return the number of jobs queued (0 if nothing was queued, -1 on a fatal pre-check failure)
     */
    public static int queueScenes(BatchExportSettings settings, boolean[] selectedScenes) {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            LOGGER.warn("[FlashbackBatchExport] No editor state open, nothing to export.");
            return -1;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            LOGGER.warn("[FlashbackBatchExport] No local player available, nothing to export.");
            return -1;
        }

        // Make sure a supported container and codec are selected.
        resolveContainerAndCodec(settings);
        if (settings.container == null) {
            LOGGER.warn("[FlashbackBatchExport] No supported video container found, aborting.");
            return -1;
        }

        ReplayServer replayServer = Flashback.getReplayServer();
        // Zero when no replay server exists, but the per-scene clamps below run only when the
        // server exists, so this default never clamps anything.
        int totalReplayTicks = replayServer != null ? replayServer.getTotalReplayTicks() : 0;

        // The camera pose is read once from the local player's current position and rotation and
        // is shared by every queued job.
        Vec3 cameraPos = player.position();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        // Transparency is requested only when the sky is not rendered, whatever the setting says.
        boolean transparent = settings.transparentBackground && !editorState.replayVisuals.renderSky;

        VideoCodec videoCodec = settings.videoCodec;
        boolean recordAudio = settings.recordAudio;
        AudioCodec audioCodec = settings.audioCodec;
        String videoEncoder = null;
        // PNG sequences carry no codec, encoder or audio, so all three are cleared for every job.
        if (settings.container == VideoContainer.PNG_SEQUENCE) {
            videoCodec = null;
            videoEncoder = null;
            recordAudio = false;
        } else {
            // The selected encoder index is stored as a single-element array.
            if (videoCodec != null && settings.selectedVideoEncoder != null
                    && settings.selectedVideoEncoder.length == 1) {
                String[] encoders = videoCodec.getEncoders();
                int selected = settings.selectedVideoEncoder[0];
                // An out-of-range index falls back to the first encoder; for example index 3 with
                // two encoders picks encoders[0].
                videoEncoder = (selected >= 0 && selected < encoders.length) ? encoders[selected] : encoders[0];
            }
        }
        if (!recordAudio) {
            audioCodec = null;
        }

        // Zero is passed when maximum bitrate is chosen; otherwise the text is parsed, so "20m"
        // becomes 20,000,000.
        int bitrate = settings.useMaximumBitrate ? 0 : parseBitrate(settings.bitrateText);
        String extension = settings.container.extension();
        Path outputFolder = resolveOutputFolder(settings.outputFolder);

        // Honour the starting sequence number when the pattern uses %seq%.
        if (settings.filenamePattern.contains("%seq%")) {
            // Overwrites the shared counter with the starting number; it is then incremented once
            // after each job's filename is resolved.
            Utils.exportSequenceCount = settings.startingSequenceNumber;
        }

        List<EditorScene> scenes;
        // The scene list and the current index are read under a read lock, which is released
        // before any write lock below is taken.
        long readLock = editorState.acquireRead();
        int savedSceneIndex;
        try {
            scenes = editorState.getScenes(readLock);
            savedSceneIndex = editorState.getSceneIndex();
        } finally {
            editorState.release(readLock);
        }

        if (scenes.isEmpty()) {
            return 0;
        }

        int queued = 0;
        for (int i = 0; i < scenes.size(); i++) {
            // A null or too-short selection array counts as selected, so scenes past its end are
            // exported.
            if (selectedScenes != null && i < selectedScenes.length && !selectedScenes[i]) {
                continue;
            }

            // Switch to this scene and snapshot its state.
            long writeLock = editorState.acquireWrite();
            String sceneName;
            try {
                // Makes scene i current so the range computation and the copy below see that
                // scene's state.
                editorState.setSceneIndex(i, writeLock);
                EditorScene scene = editorState.getCurrentScene(writeLock);
                // Unnamed scenes are labelled with a 1-based number, for example "Scene 3" for
                // index 2; the label is only used in the log line.
                sceneName = scene != null && scene.name != null ? scene.name : "Scene " + (i + 1);
            } finally {
                editorState.release(writeLock);
            }

            EditorState.StartAndEnd startAndEnd = computeRange(settings.rangeMode, editorState, replayServer);
            int startTick = startAndEnd.start();
            int endTick = startAndEnd.end();
            if (replayServer != null) {
                // Keeps the range inside the replay; for example, an end of 5000 in a 3000-tick
                // replay becomes 3000.
                startTick = Math.min(startTick, totalReplayTicks);
                endTick = Math.min(endTick, totalReplayTicks);
            }

            // The copy is taken while scene i is current, so each job keeps that scene's state
            // after the index moves on.
            EditorState stateToExport = editorState.copy();

            String filename = resolveFilename(settings.filenamePattern, extension, outputFolder);
            // Bumped after the name is resolved, so each job sees a counter one higher than the
            // previous job.
            Utils.exportSequenceCount++;

            // This path is what isQueued compares against, so later scenes in the same batch avoid
            // this name.
            Path outputPath = outputFolder.resolve(filename);
            // Every job shares the resolution, framerate (at least 1), projection and audio
            // options; only the filename, state copy, tick range and output path differ per scene.
            ExportSettings jobSettings = new ExportSettings(
                    filename,
                    stateToExport,
                    cameraPos,
                    yaw, pitch,
                    settings.resolution[0], settings.resolution[1],
                    startTick, endTick,
                    settings.projection,
                    settings.orthographicZoom[0],
                    Math.max(1.0f, settings.framerate[0]),
                    settings.resetRng,
                    settings.container,
                    videoCodec,
                    videoEncoder,
                    bitrate,
                    transparent,
                    settings.ssaa,
                    settings.noGui,
                    recordAudio,
                    settings.stereoAudio,
                    audioCodec,
                    outputPath,
                    "%04d"
            );

            ExportJobQueue.queuedJobs.add(jobSettings);
            queued++;
            LOGGER.info("[FlashbackBatchExport] Queued scene '{}' -> {}", sceneName, outputPath);
        }

        // Restore the editor to the scene the user was on before the batch ran.
        long restoreLock = editorState.acquireWrite();
        try {
            // Returns the editor to the scene that was current before the loop, since the loop
            // leaves it on the last selected scene.
            editorState.setSceneIndex(savedSceneIndex, restoreLock);
        } finally {
            editorState.release(restoreLock);
        }

        if (queued > 0) {
            // The queue window opens only when at least one job was added.
            ExportQueueWindow.open();
        }
        return queued;
    }

    /** Computes the tick range for a scene from the chosen {@link RangeMode}, falling back to keyframes or the whole replay. */
    private static EditorState.StartAndEnd computeRange(RangeMode mode, EditorState editorState,
                                                        ReplayServer replayServer) {
        // FOOTAGE without a replay server yields an end of -1, which forces the fallback below.
        EditorState.StartAndEnd primary = switch (mode) {
            case IN_OUT -> editorState.getExportStartAndEnd();
            case KEYFRAMES -> editorState.getFirstAndLastTicksInTracks();
            case FOOTAGE -> new EditorState.StartAndEnd(0, replayServer != null ? replayServer.getTotalReplayTicks() : -1);
        };

        int start = primary.start();
        int end = primary.end();

        // Negative or zero-length ranges fall back to the keyframe range, then to tick 0 and the
        // whole replay, or start + 100 without a server. Example: IN_OUT gives (50,50), the
        // keyframes give (-1,-1) and the replay has 2000 ticks, so start becomes 0 and end becomes
        // 2000.
        if (start < 0 || end < 0 || start == end) {
            EditorState.StartAndEnd fallback = editorState.getFirstAndLastTicksInTracks();
            start = fallback.start();
            end = fallback.end();

            if (start < 0) {
                start = 0;
            }
            if (end < 0 || start == end) {
                end = replayServer != null ? replayServer.getTotalReplayTicks() : start + 100;
            }
        }

        // The final clamp keeps start non-negative and end no earlier than start.
        start = Math.max(0, start);
        end = Math.max(start, end);
        return new EditorState.StartAndEnd(start, end);
    }

    /** Ensures {@code settings.container}/{@code videoCodec} are valid, picking the first supported ones otherwise. */
    static void resolveContainerAndCodec(BatchExportSettings settings) {
        // Mutates the settings in place; the container becomes null when none is supported, which
        // queueScenes treats as fatal.
        if (settings.container == null || !isSupportedContainer(settings.container, settings.transparentBackground)) {
            VideoContainer[] containers = VideoContainer.findSupportedContainers(settings.transparentBackground);
            settings.container = containers.length > 0 ? containers[0] : null;
        }

        if (settings.container != null && settings.container != VideoContainer.PNG_SEQUENCE) {
            VideoCodec[] videoCodecs = settings.container.getSupportedVideoCodecs(settings.transparentBackground);
            // The codec is replaced only when it is missing or unsupported; if the container lists
            // no codecs, the current value is kept.
            if (videoCodecs.length > 0 && (settings.videoCodec == null
                    || !Arrays.asList(videoCodecs).contains(settings.videoCodec))) {
                settings.videoCodec = videoCodecs[0];
            }
        }
    }

    private static boolean isSupportedContainer(VideoContainer container, boolean transparent) {
        for (VideoContainer supported : VideoContainer.findSupportedContainers(transparent)) {
            if (supported == container) {
                return true;
            }
        }
        return false;
    }

    private static Path resolveOutputFolder(String outputFolder) {
        try {
            // Only existing directories are accepted; any exception, such as an invalid path
            // string, moves on to the next candidate.
            if (outputFolder != null && !outputFolder.isBlank() && Files.isDirectory(Path.of(outputFolder))) {
                return Path.of(outputFolder);
            }
        } catch (Exception ignored) {}

        try {
            String configFolder = Flashback.getConfig().internalExport.defaultExportPath;
            if (configFolder != null && !configFolder.isBlank() && Files.isDirectory(Path.of(configFolder))) {
                return Path.of(configFolder);
            }
        } catch (Exception ignored) {}

        // Last resort when neither the panel folder nor Flashback's default export path is an
        // existing directory.
        return FabricLoader.getInstance().getGameDir();
    }

    /** Resolves the template then finds a name that is free in the output folder and in the export queue. */
    private static String resolveFilename(String filenamePattern, String extension, Path outputFolder) {
        String resolved = Utils.resolveFilenameTemplate(filenamePattern);
        try {
            // findAvailableName avoids names already on disk, but queued jobs have not written
            // their files yet, so the loop retries with " (n)" appended while the result matches a
            // queued job's output.
            String filename = FileUtil.findAvailableName(outputFolder, resolved, "." + extension);
            for (int n = 1; isQueued(outputFolder.resolve(filename)); n++) {
                filename = FileUtil.findAvailableName(outputFolder, resolved + " (" + n + ")", "." + extension);
            }
            return filename;
        } catch (Exception e) {
            // On any failure the template result plus the extension is used unchecked.
            return resolved + "." + extension;
        }
    }

    private static boolean isQueued(Path outputPath) {
        // Compares whole output paths, so a name in a different folder never counts as a clash.
        return ExportJobQueue.queuedJobs.stream().anyMatch(job -> outputPath.equals(job.output()));
    }

    /** Builds a preview filename (template + extension) for the UI without touching the filesystem. */
    static String previewFilename(BatchExportSettings settings) {
        // Falls back to "mp4" when no container has been resolved yet.
        String extension = settings.container != null ? settings.container.extension() : "mp4";
        // Substitutes the starting number directly instead of using the shared counter, so the
        // preview shows the first job's name without changing any state.
        String pattern = settings.filenamePattern.replace("%seq%", String.valueOf(settings.startingSequenceNumber));
        return Utils.resolveFilenameTemplate(pattern) + "." + extension;
    }

    /** Parses strings like "20m", "5k", or "10" into a bit-rate number. */
    private static int parseBitrate(String bitrateString) {
        // Null gives 0, the same value that is passed when maximum bitrate is chosen.
        if (bitrateString == null) {
            return 0;
        }

        int value = 0;
        int multiplier = 1;
        int result = 0;

        // Digits build value; each 'k', 'm' or 'b' multiplies multiplier, and a digit after a
        // suffix first adds value × multiplier to result. Example "1m500k": 1 then m leaves
        // 1,000,000 pending, the digit 5 adds it to result, and 500 with k adds 500,000 for
        // 1,500,000. Other characters, including uppercase suffixes, are skipped.
        for (char c : bitrateString.toCharArray()) {
            if (c >= '0' && c <= '9') {
                if (multiplier > 1) {
                    result += value * multiplier;
                    value = 0;
                    multiplier = 1;
                }
                value *= 10;
                value += c - '0';
            } else if (c == 'k') {
                multiplier *= 1_000;
            } else if (c == 'm') {
                multiplier *= 1_000_000;
            } else if (c == 'b') {
                multiplier *= 1_000_000_000;
            }
        }

        // Adds the last pending group; plain "10" ends here with multiplier 1 and returns 10.
        result += value * multiplier;
        return result;
    }
}
