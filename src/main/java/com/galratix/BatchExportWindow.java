/*
 * Drives a modal ImGui popup that edits batch-export settings and queues the chosen scenes. open()
 * loads the persisted settings once, builds ImString buffers that mirror them, and takes a fresh
 * snapshot of the current editor's scenes; render() must run every frame and does nothing until
 * open() has run at least once. The open flag becomes an openPopup call on the next render.
 * Confirm copies the text buffers back, saves, queues the included scenes, and sets close so the
 * following frame shuts the popup. Folders picked in the async dialog arrive through a volatile
 * field that render applies before drawing.
 */
package com.galratix;

import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.editor.ui.ImGuiHelper;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.exporting.AsyncFileDialogs;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.flag.ImGuiWindowFlags;
import imgui.moulberry90.type.ImString;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * The popup window that configures a batch export.
 */
public final class BatchExportWindow {

    /**
     * One-shot request flag, consumed and cleared by the next render so openPopup is issued
     * exactly once per open() call.
     */
    private static boolean open = false;
    /**
     * Set right after confirm; the next frame sees it inside the popup and closes it, so closing
     * lags confirm by one frame.
     */
    private static boolean close = false;
    /**
     * Guards the lazy load in open(), so settings and their text buffers are created once and
     * edits survive closing and reopening the window.
     */
    private static boolean initialized = false;

    /**
     * Settings copies of text fields are updated as the buffers change and again in confirm, which
     * rereads every buffer.
     */
    private static BatchExportSettings settings;
    private static ImString filenamePatternField;
    private static ImString outputFolderField;
    private static ImString bitrateField;
    /**
     * One-element array because ImGuiHelper.inputInt edits its value in place.
     */
    private static int[] startingSequenceNumberField;

    /** Parallel to the scene list: which scenes get queued on confirm. */
    private static boolean[] sceneIncluded = new boolean[0];
    /**
     * Always rebuilt together with sceneIncluded, so both arrays have the same length and index i
     * refers to the same scene.
     */
    private static String[] sceneNames = new String[0];
    private static boolean showSceneSelection = false;
    /**
     * Written from the folder dialog's completion callback, which may not run on the render
     * thread; volatile makes the write visible when render reads and clears it.
     */
    private static volatile String pendingOutputFolder = null;

    /**
     * Static-only holder; never instantiated.
     */
    private BatchExportWindow() {
    }

    /**
     * The first call loads the saved config and creates the buffers; every call refreshes the
     * scene list, which resets all scenes to included.
     */
    public static void open() {
        if (!initialized) {
            settings = BatchExportConfig.load();

            filenamePatternField = ImGuiHelper.createResizableImString(settings.filenamePattern);
            outputFolderField = ImGuiHelper.createResizableImString(settings.outputFolder);
            bitrateField = ImGuiHelper.createResizableImString(settings.bitrateText);
            // Limits typing in the bitrate box to digits and the letters k, m and b.
            bitrateField.inputData.allowedChars = "0123456789kmb";
            startingSequenceNumberField = new int[] { settings.startingSequenceNumber };
            initialized = true;
        }

        refreshSceneList();
        open = true;
    }

    /**
     * Replaces both scene arrays with a snapshot of the current editor's scenes; with no editor
     * both become empty, so the count shows zero of zero and nothing is queued.
     */
    private static void refreshSceneList() {
        EditorState editorState = EditorStateManager.getCurrent();

        if (editorState == null) {
            sceneIncluded = new boolean[0];
            sceneNames = new String[0];
            return;
        }

        // The read stamp is released in finally so the lock is freed even if reading a scene
        // throws.
        long stamp = editorState.acquireRead();
        try {
            List<EditorScene> scenes = editorState.getScenes(stamp);
            sceneIncluded = new boolean[scenes.size()];
            sceneNames = new String[scenes.size()];

            for (int i = 0; i < scenes.size(); i++) {
                sceneIncluded[i] = true;

                EditorScene scene = scenes.get(i);
                // A null scene or null name falls back to a one-based label, so index 2 shows as
                // "Scene 3".
                sceneNames[i] = scene != null && scene.name != null ? scene.name : "Scene " + (i + 1);
            }
        } finally {
            editorState.release(stamp);
        }
    }

    public static void render() {
        if (!initialized) {
            return;
        }

        // Applying the picked folder here keeps the ImString change on the render thread, and
        // updating both settings and buffer makes the input show the new path.
        if (pendingOutputFolder != null) {
            settings.outputFolder = pendingOutputFolder;
            outputFolderField.set(pendingOutputFolder);
            pendingOutputFolder = null;
        }

        // Clearing close too keeps a flag left over from an earlier confirm from closing the
        // freshly opened popup.
        if (open) {
            ImGui.openPopup("###GalratixBatchExport");
            open = false;
            close = false;
        }

        if (ImGuiHelper.beginPopupModalCloseable(I18n.get("galratix.batch_export.title") + "###GalratixBatchExport",
                ImGuiWindowFlags.AlwaysAutoResize)) {
            // endPopupModalCloseable is still called before returning so the begin call stays
            // balanced.
            if (close) {
                close = false;
                ImGui.closeCurrentPopup();
                ImGuiHelper.endPopupModalCloseable();
                return;
            }

            renderNamingSection();
            renderExportOptionsSection();
            renderRangeModeSection();
            renderSceneSelectionSection();

            ImGui.dummy(0, 10 * ReplayUI.getUiScale());
            // The confirm button stretches across the remaining content width at a scaled height
            // of 25.
            if (ImGui.button(I18n.get("galratix.batch_export.confirm"), ImGui.getContentRegionAvailX(), ReplayUI.scaleUi(25))) {
                confirm();
                close = true;
            }

            ImGuiHelper.endPopupModalCloseable();
        }
    }

    private static void renderNamingSection() {
        ImGuiHelper.separatorWithText(I18n.get("galratix.batch_export.naming"));

        ImGui.setNextItemWidth(ReplayUI.scaleUi(250));
        // inputText reports true on each edit, so the settings pattern tracks every keystroke and
        // the preview below updates live.
        if (ImGui.inputText(I18n.get("galratix.batch_export.filename_pattern"), filenamePatternField)) {
            settings.filenamePattern = ImGuiHelper.getString(filenamePatternField);
        }
        ImGuiHelper.tooltip(I18n.get("galratix.batch_export.filename_pattern_tooltip"));

        // The starting-number field appears only while the pattern contains %seq%; the stored
        // value is kept when it is hidden.
        if (settings.filenamePattern.contains("%seq%")) {
            ImGui.setNextItemWidth(ReplayUI.scaleUi(120));
            if (ImGuiHelper.inputInt(I18n.get("galratix.batch_export.starting_sequence"), startingSequenceNumberField)) {
                settings.startingSequenceNumber = startingSequenceNumberField[0];
            }
            ImGuiHelper.tooltip(I18n.get("galratix.batch_export.starting_sequence_tooltip"));
        }

        ImGui.textWrapped(I18n.get("galratix.batch_export.preview", BatchExportLogic.previewFilename(settings)));

        ImGui.setNextItemWidth(ReplayUI.scaleUi(250));
        if (ImGui.inputText(I18n.get("galratix.batch_export.output_folder"), outputFolderField)) {
            settings.outputFolder = ImGuiHelper.getString(outputFolderField);
        }
        ImGui.sameLine();
        if (ImGui.button(I18n.get("galratix.batch_export.browse"))) {
            // The dialog starts in the current folder; a null result leaves the folder as it was.
            AsyncFileDialogs.openFolderDialog(settings.outputFolder).thenAccept(path -> {
                if (path != null) {
                    pendingOutputFolder = path;
                }
            });
        }
    }

    /**
     * Capture, video and audio options, read from and written to the batch export settings.
     */
    private static void renderExportOptionsSection() {
        ImGuiHelper.separatorWithText(I18n.get("flashback.capture_options"));
        ImGuiHelper.inputInt(I18n.get("flashback.resolution"), settings.resolution);
        // Each dimension is first raised to at least 16, then odd values are bumped up by one, so
        // 15 becomes 16 and 101 becomes 102.
        if (settings.resolution[0] < 16) settings.resolution[0] = 16;
        if (settings.resolution[1] < 16) settings.resolution[1] = 16;
        if (settings.resolution[0] % 2 != 0) settings.resolution[0]++;
        if (settings.resolution[1] % 2 != 0) settings.resolution[1]++;

        ImGuiHelper.inputFloat(I18n.get("flashback.framerate"), settings.framerate);

        settings.projection = ImGuiHelper.enumCombo(I18n.get("flashback.projection"), settings.projection);
        if (settings.projection == ExportProjection.ORTHOGRAPHIC) {
            ImGui.sliderFloat("Ortho Zoom", settings.orthographicZoom, 0f, 10f);
        } else if (settings.projection == ExportProjection.CUBE_MAP) {
            int resX = settings.resolution[0];
            int resY = settings.resolution[1];
            // A warning only; 1024x768 passes since 1024 is divisible by 4, 768 by 3, and 768*4/3
            // equals 1024.
            if (!(resX % 4 == 0 && resY % 3 == 0 && resX == (resY * 4 / 3))) {
                ImGui.text("Warning: Resolution should be 4:3 for cube map export");
            }
        } else if (settings.projection == ExportProjection.EQUIRECTANGULAR) {
            int resX = settings.resolution[0];
            int resY = settings.resolution[1];
            // Also only a warning: 2048x1024 passes, 2000x1024 does not.
            if (!(resX == resY * 2)) {
                ImGui.text("Warning: Resolution should be 2:1 for equirectangular export");
            }
        }

        // checkbox returns true when clicked without changing the passed boolean, so each flag is
        // toggled by hand.
        if (ImGui.checkbox(I18n.get("flashback.reset_rng"), settings.resetRng)) settings.resetRng = !settings.resetRng;
        ImGuiHelper.tooltip(I18n.get("flashback.reset_rng_tooltip"));

        ImGui.sameLine();
        if (ImGui.checkbox(I18n.get("flashback.ssaa"), settings.ssaa)) settings.ssaa = !settings.ssaa;
        ImGuiHelper.tooltip(I18n.get("flashback.ssaa_tooltip"));

        ImGui.sameLine();
        if (ImGui.checkbox(I18n.get("flashback.no_gui"), settings.noGui)) settings.noGui = !settings.noGui;
        ImGuiHelper.tooltip(I18n.get("flashback.no_gui_tooltip"));

        ImGuiHelper.separatorWithText(I18n.get("flashback.video_options"));
        renderVideoOptions();

        // A null container counts as supporting no audio codecs; with none available recordAudio
        // is forced off so saved settings never ask for audio the container cannot hold.
        AudioCodec[] supportedAudioCodecs = settings.container != null ? settings.container.getSupportedAudioCodecs() : new AudioCodec[0];
        if (supportedAudioCodecs.length > 0) {
            ImGuiHelper.separatorWithText(I18n.get("flashback.audio_options"));

            if (ImGui.checkbox(I18n.get("flashback.record_audio"), settings.recordAudio)) settings.recordAudio = !settings.recordAudio;

            if (settings.recordAudio) {
                if (ImGui.checkbox(I18n.get("flashback.stereo_audio"), settings.stereoAudio)) settings.stereoAudio = !settings.stereoAudio;
                // The codec choice is restricted to those the selected container supports.
                settings.audioCodec = ImGuiHelper.enumCombo(I18n.get("flashback.audio_codec"), settings.audioCodec, supportedAudioCodecs);
            }
        } else {
            settings.recordAudio = false;
        }
    }

    /** Video container, codec, encoder and bitrate options, stored in the batch export settings. */
    private static void renderVideoOptions() {
        EditorState editorState = EditorStateManager.getCurrent();

        // Transparency is offered only when an editor exists and its sky rendering is off;
        // otherwise it is forced off every frame.
        if (editorState != null && !editorState.replayVisuals.renderSky) {
            if (ImGui.checkbox(I18n.get("flashback.transparent_sky"), settings.transparentBackground)) {
                settings.transparentBackground = !settings.transparentBackground;
            }
        } else {
            settings.transparentBackground = false;
        }

        BatchExportLogic.resolveContainerAndCodec(settings);

        VideoContainer[] containers;
        if (settings.transparentBackground) {
            // Each container list is looked up once and cached in the static fields below, one per
            // transparency mode.
            if (supportedContainersWithTransparency == null) {
                supportedContainersWithTransparency = VideoContainer.findSupportedContainers(true);
            }
            containers = supportedContainersWithTransparency;
        } else {
            if (supportedContainers == null) {
                supportedContainers = VideoContainer.findSupportedContainers(false);
            }
            containers = supportedContainers;
        }

        // Without any container the remaining video options are skipped.
        if (containers.length == 0) {
            ImGui.textUnformatted(I18n.get("flashback.no_supported_containers_found"));
            return;
        }

        settings.container = ImGuiHelper.enumCombo(I18n.get("flashback.container"), settings.container, containers);
        // A PNG sequence has no codec, encoder or bitrate options, so drawing stops here.
        if (settings.container == VideoContainer.PNG_SEQUENCE) {
            return;
        }

        VideoCodec[] codecs = settings.container.getSupportedVideoCodecs(settings.transparentBackground);
        if (codecs.length == 0) {
            ImGui.textUnformatted(I18n.get("flashback.no_supported_codecs_found"));
            return;
        }

        // The codec combo appears only when there is a choice; changing codec resets the encoder
        // index to 0 because the old index pointed into the previous codec's encoder list.
        if (codecs.length > 1) {
            VideoCodec newCodec = ImGuiHelper.enumCombo(I18n.get("flashback.codec"), settings.videoCodec, codecs);
            if (newCodec != settings.videoCodec) {
                settings.videoCodec = newCodec;
                settings.selectedVideoEncoder[0] = 0;
            }
        }

        String[] encoders = settings.videoCodec.getEncoders();
        if (encoders.length > 1) {
            ImGuiHelper.combo(I18n.get("flashback.encoder"), settings.selectedVideoEncoder, encoders);
        }

        if (settings.videoCodec != VideoCodec.GIF) {
            if (ImGui.checkbox(I18n.get("flashback.use_maximum_bitrate"), settings.useMaximumBitrate)) {
                settings.useMaximumBitrate = !settings.useMaximumBitrate;
            }
            if (!settings.useMaximumBitrate) {
                // Unlike the filename field, the bitrate reaches settings only when the field
                // loses focus after an edit; confirm rereads the buffer to pick up text still
                // being typed.
                ImGui.inputText(I18n.get("flashback.bitrate"), bitrateField);
                if (ImGui.isItemDeactivatedAfterEdit()) {
                    settings.bitrateText = ImGuiHelper.getString(bitrateField);
                }
            }
        } else {
            ImGui.pushTextWrapPos();
            ImGui.textColored(-1, I18n.get("flashback.gif_output_warning"));
            ImGui.popTextWrapPos();
        }
    }

    private static void renderRangeModeSection() {
        ImGuiHelper.separatorWithText(I18n.get("galratix.batch_export.range_mode"));

        ImGui.setNextItemWidth(ReplayUI.scaleUi(220));
        // Combo over every RangeMode constant, labelled through each constant's text().
        settings.rangeMode = ImGuiHelper.enumCombo(I18n.get("galratix.batch_export.range_mode"), settings.rangeMode);
        ImGuiHelper.tooltip(I18n.get("galratix.batch_export.range_mode_tooltip"));
    }

    private static void renderSceneSelectionSection() {
        ImGuiHelper.separatorWithText(I18n.get("galratix.batch_export.scenes"));

        int includedCount = 0;
        for (boolean included : sceneIncluded) {
            if (included) {
                includedCount++;
            }
        }
        // Shows how many scenes are ticked out of the total snapshot taken at open.
        ImGui.textUnformatted(I18n.get("galratix.batch_export.scene_count", includedCount, sceneIncluded.length));

        if (ImGui.button(showSceneSelection
                ? I18n.get("galratix.batch_export.hide_scenes")
                : I18n.get("galratix.batch_export.select_scenes"))) {
            showSceneSelection = !showSceneSelection;
        }

        if (!showSceneSelection) {
            return;
        }

        ImGui.sameLine();
        if (ImGui.button(I18n.get("galratix.batch_export.select_all"))) {
            // Select all and select none act on the snapshot arrays in place.
            Arrays.fill(sceneIncluded, true);
        }
        ImGui.sameLine();
        if (ImGui.button(I18n.get("galratix.batch_export.select_none"))) {
            Arrays.fill(sceneIncluded, false);
        }

        // Scrollable bordered list with a fixed scaled height of 120; endChild is called whether
        // or not beginChild returned true, as ImGui requires.
        if (ImGui.beginChild("###GalratixSceneList", 0, ReplayUI.scaleUi(120), true)) {
            for (int i = 0; i < sceneIncluded.length; i++) {
                // The hidden "##scene" + i suffix gives each checkbox a unique ID even when scene
                // names repeat.
                if (ImGui.checkbox(sceneNames[i] + "##scene" + i, sceneIncluded[i])) {
                    sceneIncluded[i] = !sceneIncluded[i];
                }
            }
        }
        ImGui.endChild();
    }

    /**
     * Rereads all three text buffers so the saved settings match what is on screen, saves them,
     * then hands the settings and the inclusion array to the queue.
     */
    private static void confirm() {
        settings.filenamePattern = ImGuiHelper.getString(filenamePatternField);
        settings.outputFolder = ImGuiHelper.getString(outputFolderField);
        settings.bitrateText = ImGuiHelper.getString(bitrateField);
        BatchExportConfig.save(settings);

        BatchExportLogic.queueScenes(settings, sceneIncluded);
    }

    // Cache the supported containers across render calls
    private static VideoContainer[] supportedContainers = null;
    private static VideoContainer[] supportedContainersWithTransparency = null;
}
