/*
 * Tests the batch export mod end to end by passing text commands such as "click X", "type X=v" and
 * "pick X=v" to Launcher.frame, then searching the returned frame text and the jobs left in
 * ExportJobQueue.queuedJobs. Each test begins with startWithNoSavedState, which wipes the saved
 * settings file, the shared queue, the sequence count and several static fields, some set through
 * reflection, before starting the replay again. This matters because all of that state is static
 * and would otherwise carry over from one test to the next. The first group checks one window
 * feature per test, and the second checks the rules for ranges, codecs, bitrate, transparency,
 * warnings and fallbacks.
 */
package com.galratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.Utils;
import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.configuration.FlashbackConfigV1;
import com.moulberry.flashback.editor.ui.windows.ExportQueueWindow;
import com.moulberry.flashback.exporting.ExportJobQueue;
import com.moulberry.flashback.exporting.ExportSettings;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod through the launcher's text editor, as a user does. */
class BatchExportTest {

    /**
     * Needs the basedir system property, because Path.of throws on a null first argument and class
     * setup would then fail.
     */
    private static final Path REPLAY = Path.of(System.getProperty("basedir"), "stubs", "replay.json");
    /**
     * The file where the window saves its choices on Confirm; it is resolved against the working
     * directory's config folder.
     */
    private static final Path SETTINGS = FabricLoader.getInstance().getConfigDir().resolve("galratix/batch_export.json");

    @TempDir
    Path folder;

    /**
     * Every reset is needed because the queue, the counters and the window flags are static and
     * would keep values from an earlier test.
     */
    @BeforeEach
    void startWithNoSavedState() throws Exception {
        Files.deleteIfExists(SETTINGS);
        ExportJobQueue.queuedJobs.clear();
        Utils.exportSequenceCount = 1;
        // Clearing the cached config makes Flashback.getConfig rebuild it on the next call, so
        // forced defaults changed by one test do not reach the next.
        setStatic(Flashback.class, "config", null);
        setStatic(ExportQueueWindow.class, "open", false);
        // With initialized false, the window reads its saved settings again on the next open, as
        // settingsAreReadBackWhenTheWindowFirstOpens relies on.
        setStatic(BatchExportWindow.class, "initialized", false);
        setStatic(BatchExportWindow.class, "showSceneSelection", false);
        Launcher.start(REPLAY);
    }

    // --- one test a job ---

    @Test
    void loadCallsTheEntrypointAndAppliesTheMixins() throws Exception {
        // stderr is captured so the load message can be searched, and it is restored in finally so
        // a failing start does not leave it redirected.
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Launcher.start(REPLAY);
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("[FlashbackBatchExport] loaded"));
        // With no input, the frame ends with the menu, where the mod's item comes right after
        // Flashback's own Export Queue item.
        assertTrue(Launcher.frame(null).endsWith("[Export Queue]\n[Queue all scenes]"));
    }

    @Test
    void menuEntryOpensTheWindowWithEverySceneTicked() throws Exception {
        // Opening the window and showing the scene boxes shows all three scenes ticked by default.
        String frame = frames("click Queue all scenes", "click Select scenes");
        assertTrue(frame.contains("== Batch Export =="));
        assertTrue(frame.contains("3 of 3 scenes selected"));
        assertTrue(frame.contains("[x] Intro\n    [x] Flyover\n    [x] Ending"));
    }

    @Test
    void namingShowsTheSequenceFieldAndPreviewAndTakesTheBrowsedFolder() throws Exception {
        // The default pattern shows no sequence field, and typing a pattern with %seq% brings it
        // up.
        assertFalse(frames("click Queue all scenes").contains("Starting sequence"));
        // The trailing null asks for one more frame with no input, so the frame reflects the typed
        // values; the preview joins the first scene, Intro, with 7 and the default mp4 extension.
        String frame = frames("type Filename pattern=%scene%-%seq%", "type Starting sequence=7", null);
        assertTrue(frame.contains("Starting sequence: 7"));
        assertTrue(frame.contains("Preview: Intro-7.mp4"));
        // Browse opens a folder dialog, and the next line, the folder path, completes it; the
        // chosen folder then shows in the field.
        assertTrue(frames("click Browse", folder.toString()).contains("Output folder: " + folder + "  [Browse]"));
    }

    @Test
    void exportOptionsReachTheJob() throws Exception {
        // use_maximum_bitrate starts on, so one click turns it off and lets the 5m text count;
        // stereo_audio starts on, so one click turns it off.
        frames("click Queue all scenes", "type flashback.resolution=17,9", "type flashback.framerate=30",
                "pick flashback.projection=ORTHOGRAPHIC", "type Ortho Zoom=2.5", "click flashback.reset_rng",
                "click flashback.ssaa", "click flashback.no_gui", "pick flashback.encoder=libopenh264",
                "click flashback.use_maximum_bitrate", "type flashback.bitrate=5m", "click flashback.stereo_audio",
                "pick flashback.audio_codec=OPUS", "click Confirm");
        ExportSettings job = ExportJobQueue.queuedJobs.get(0);
        // The typed 17,9 is expected back as 18x16, so the window adjusts the resolution before
        // queuing rather than passing it through.
        assertEquals(List.of(18, 16, 30f, ExportProjection.ORTHOGRAPHIC, 2.5f), List.of(job.resolutionX(),
                job.resolutionY(), job.framerate(), job.projection(), job.orthographicZoom()));
        assertTrue(job.resetRng() && job.ssaa() && job.noGui() && job.recordAudio() && !job.stereoAudio());
        assertEquals(List.of(VideoContainer.MP4, VideoCodec.H264, "libopenh264", 5_000_000, AudioCodec.OPUS),
                List.of(job.container(), job.codec(), job.encoder(), job.bitrate(), job.audioCodec()));
    }

    @Test
    void rangeModeAppliesToEveryScene() throws Exception {
        frames("click Queue all scenes", "pick Range mode=Keyframes", "click Confirm");
        // Keyframes mode takes Intro's keyframes, 120-380, over its 100-400 markers, and Ending,
        // which has neither, gets the whole 0-1200 replay.
        assertEquals(List.of(120, 380, 500, 900, 0, 1200), ranges());
        // The queue keeps earlier jobs, and ranges() reads all of them, so it is emptied between
        // the two runs.
        ExportJobQueue.queuedJobs.clear();
        frames("click Queue all scenes", "pick Range mode=Whole footage", "click Confirm");
        assertEquals(List.of(0, 1200, 0, 1200, 0, 1200), ranges());
    }

    @Test
    void sceneSelectionTicksAndHidesTheBoxes() throws Exception {
        frames("click Queue all scenes", "click Select scenes", "click Select none", "click Flyover");
        // The cast passes an array holding one null, meaning one frame with no input; a bare null
        // would make the varargs array itself null.
        String frame = frames((String) null);
        assertTrue(frame.contains("1 of 3 scenes selected"));
        assertTrue(frame.contains("[ ] Intro\n    [x] Flyover\n    [ ] Ending"));
        assertTrue(frames("click Select all", null).contains("3 of 3 scenes selected"));
        frame = frames("click Hide", null);
        assertTrue(frame.contains("[Select scenes]") && !frame.contains("] Intro"));
    }

    @Test
    void confirmQueuesFreeNamesCountedFromTheStartingNumberAndRestoresTheScene() throws Exception {
        // An existing Flyover_4.mp4 forces the second job to the next free name, Flyover_4
        // (1).mp4.
        Files.createFile(folder.resolve("Flyover_4.mp4"));
        // Starting on scene 1 shows that Confirm puts the current scene back after walking all the
        // scenes.
        setSceneIndex(1);
        String frame = frames("click Queue all scenes", "type Filename pattern=%scene%_%seq%",
                "type Starting sequence=3", "type Output folder=" + folder, "click Confirm");
        assertEquals(List.of("Intro_3.mp4", "Flyover_4 (1).mp4", "Ending_5.mp4"),
                ExportJobQueue.queuedJobs.stream().map(ExportSettings::name).toList());
        assertEquals(folder.resolve("Flyover_4 (1).mp4"), ExportJobQueue.queuedJobs.get(1).output());
        // In the default range mode, markers come first: Intro uses 100-400 here, not its 120-380
        // keyframes.
        assertEquals(List.of(100, 400, 500, 900, 0, 1200), ranges());
        assertEquals(1, EditorStateManager.getCurrent().getSceneIndex());
        assertTrue(frame.contains("== Export Queue (3 jobs) =="));
        assertTrue(Files.readString(SETTINGS).contains("%scene%_%seq%"));

        // Without %seq%, all three names clash, so duplicates among the queued jobs also get (1)
        // and (2), not just files already on disk.
        frames("click Queue all scenes", "type Filename pattern=clip", "click Confirm");
        assertEquals(List.of("clip.mp4", "clip (1).mp4", "clip (2).mp4"),
                ExportJobQueue.queuedJobs.subList(3, 6).stream().map(ExportSettings::name).toList());
    }

    @Test
    void settingsAreReadBackWhenTheWindowFirstOpens() throws Exception {
        frames("click Queue all scenes", "type Filename pattern=take-%seq%", "pick Range mode=Keyframes",
                "pick flashback.container=GIF", "click Confirm");
        // Clearing the flag acts like a fresh session, so the next open loads the values saved by
        // Confirm.
        setStatic(BatchExportWindow.class, "initialized", false);
        String frame = frames("click Queue all scenes");
        assertTrue(frame.contains("Filename pattern: take-%seq%"));
        assertTrue(frame.contains("Range mode: <Keyframes>"));
        assertTrue(frame.contains("flashback.container: <GIF>"));
    }

    // --- the rules that the jobs rest on ---

    @Test
    void rangeFallsBackToKeyframesThenTheWholeReplayAndIsClamped() throws Exception {
        // getScenes hands back the scene objects themselves, so these field writes change what
        // Confirm reads.
        List<EditorScene> scenes = scenes();
        // An in marker equal to the out marker gives an empty range, so Intro falls back to its
        // keyframes, 120-380.
        scenes.get(0).exportStartTicks = 300;
        scenes.get(0).exportEndTicks = 300;
        scenes.get(2).exportStartTicks = 1000;
        // The out marker 5000 lies past the 1200-tick replay, so Ending is clamped to 1000-1200.
        scenes.get(2).exportEndTicks = 5000;
        frames("click Queue all scenes", "click Confirm");
        assertEquals(List.of(120, 380, 500, 900, 1000, 1200), ranges());
    }

    @Test
    void containerDecidesCodecEncoderAndAudio() throws Exception {
        String frame = frames("click Queue all scenes", "pick flashback.container=GIF", null);
        // GIF has no audio codecs, so the audio checkbox disappears and the GIF warning shows
        // instead.
        assertTrue(frame.contains("flashback.gif_output_warning") && !frame.contains("flashback.record_audio"));
        frame = frames("pick flashback.container=PNG SEQUENCE", "click Confirm");
        assertFalse(frame.contains("flashback.codec"));
        ExportSettings job = ExportJobQueue.queuedJobs.get(0);
        assertEquals(VideoContainer.PNG_SEQUENCE, job.container());
        // A PNG sequence has no video or audio codecs, so the job carries null codec, encoder and
        // audio codec, and no audio.
        assertTrue(job.codec() == null && job.encoder() == null && !job.recordAudio() && job.audioCodec() == null);
    }

    @Test
    void bitrateTextCountsOnlyWithoutMaximumBitrate() throws Exception {
        // The bitrate text is typed while the maximum is off, then the maximum is turned back on;
        // the job keeps 0, which the queue shows as maximum.
        frames("click Queue all scenes", "click flashback.use_maximum_bitrate", "type flashback.bitrate=500k",
                "click flashback.use_maximum_bitrate", "click Confirm");
        assertEquals(0, ExportJobQueue.queuedJobs.get(0).bitrate());
    }

    @Test
    void encoderOutOfRangeFallsBackToTheFirst() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        // Encoder index 5 is past H264's two encoders, so index 0, libx264, is used.
        Files.writeString(SETTINGS, "{\"container\": \"MP4\", \"videoCodec\": \"H264\", \"selectedVideoEncoder\": [5]}");
        frames("click Queue all scenes", "click Confirm");
        assertEquals("libx264", ExportJobQueue.queuedJobs.get(0).encoder());
    }

    @Test
    void transparentBackgroundOnlyWhileTheSkyIsOff() throws Exception {
        frames("click Queue all scenes", "click flashback.transparent_sky", "click Confirm");
        assertTrue(ExportJobQueue.queuedJobs.get(0).transparent());
        // A transparent job allows only containers that keep transparency, and the first of those
        // in order is WEBM, since MP4 does not keep it.
        assertEquals(VideoContainer.WEBM, ExportJobQueue.queuedJobs.get(0).container());

        ExportJobQueue.queuedJobs.clear();
        // With the sky rendered, the transparency option is not drawn and the next job is not
        // transparent.
        EditorStateManager.getCurrent().replayVisuals.renderSky = true;
        assertFalse(frames("click Queue all scenes", "click Confirm").contains("transparent_sky"));
        assertFalse(ExportJobQueue.queuedJobs.get(0).transparent());
    }

    @Test
    void projectionWarningsFollowTheResolution() throws Exception {
        String cubeMap = "Warning: Resolution should be 4:3";
        String equirectangular = "Warning: Resolution should be 2:1";
        // The default 1920x1080 is not 4:3, so choosing cube map shows its warning until 1440x1080
        // is typed.
        assertTrue(frames("click Queue all scenes", "pick flashback.projection=CUBE MAP", null).contains(cubeMap));
        assertFalse(frames("type flashback.resolution=1440,1080", null).contains(cubeMap));
        // Equirectangular wants 2:1, met by 2160x1080.
        assertTrue(frames("pick flashback.projection=EQUIRECTANGULAR", null).contains(equirectangular));
        assertFalse(frames("type flashback.resolution=2160,1080", null).contains(equirectangular));
    }

    @Test
    void nothingIsQueuedWithoutATickedSceneOrAnOpenReplay() throws Exception {
        // With no ticked scene, Confirm queues nothing and does not open the queue window.
        String frame = frames("click Queue all scenes", "click Select scenes", "click Select none", "click Confirm");
        assertTrue(ExportJobQueue.queuedJobs.isEmpty() && !frame.contains("Export Queue ("));

        // With no open replay, the window lists no scenes and Confirm queues nothing.
        EditorStateManager.current = null;
        frame = frames("click Queue all scenes", "click Confirm");
        assertTrue(frame.contains("0 of 0 scenes selected"));
        assertTrue(ExportJobQueue.queuedJobs.isEmpty() && !frame.contains("Export Queue ("));
    }

    @Test
    void unreadableSettingsFallBackToFlashbackDefaultsWithForcedOnesApplied() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        // Malformed JSON makes the window fall back to Flashback's export defaults.
        Files.writeString(SETTINGS, "{ not json");
        // getConfig builds the config here, since setup cleared it, and the window then applies
        // these forced fields over its defaults.
        FlashbackConfigV1.ForceDefaultExportSettings forced = Flashback.getConfig().forceDefaultExportSettings;
        forced.resolution = new int[]{1280, 720};
        forced.container = VideoContainer.GIF;
        String frame = frames("click Queue all scenes");
        assertTrue(frame.contains("flashback.resolution: 1280, 720"));
        assertTrue(frame.contains("flashback.container: <GIF>"));
    }

    // --- helpers ---

    private static String frames(String... lines) throws Exception {
        // Only the last frame is returned; with no lines the result is the empty string.
        String frame = "";
        for (String line : lines) {
            frame = Launcher.frame(line);
        }
        return frame;
    }

    private static List<Integer> ranges() {
        // Flattens each job into start then end, in queue order, so three jobs give six numbers.
        return ExportJobQueue.queuedJobs.stream().flatMap(job -> Stream.of(job.startTick(), job.endTick())).toList();
    }

    private static List<EditorScene> scenes() {
        EditorState state = EditorStateManager.getCurrent();
        // The scene list is read under the editor state's read lock, and the lock is released even
        // if the read throws.
        long stamp = state.acquireRead();
        try {
            return state.getScenes(stamp);
        } finally {
            state.release(stamp);
        }
    }

    private static void setSceneIndex(int index) {
        EditorState state = EditorStateManager.getCurrent();
        // The scene index is changed under the write lock.
        long stamp = state.acquireWrite();
        state.setSceneIndex(index, stamp);
        state.release(stamp);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields of the named class only; passing null to set
        // works because the fields are static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
