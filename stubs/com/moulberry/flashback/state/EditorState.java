// Stand-in for Flashback's editor state: the scenes, the current one, and the sky setting, behind a StampedLock.
package com.moulberry.flashback.state;

import com.moulberry.flashback.Flashback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

public class EditorState {
    public final ReplayVisuals replayVisuals = new ReplayVisuals();
    private final List<EditorScene> scenes;
    private int sceneIndex;
    private final StampedLock lock = new StampedLock();

    public EditorState(List<EditorScene> scenes) {
        this.scenes = scenes;
    }

    public long acquireRead() {
        return lock.readLock();
    }

    public long acquireWrite() {
        return lock.writeLock();
    }

    public void release(long stamp) {
        lock.unlock(stamp);
    }

    public List<EditorScene> getScenes(long stamp) {
        return scenes;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

    public void setSceneIndex(int sceneIndex, long stamp) {
        this.sceneIndex = sceneIndex;
    }

    public EditorScene getCurrentScene(long stamp) {
        return sceneIndex < scenes.size() ? scenes.get(sceneIndex) : null;
    }

    public EditorState copy() {
        List<EditorScene> copies = new ArrayList<>();
        for (EditorScene scene : scenes) {
            copies.add(scene.copy());
        }
        EditorState copy = new EditorState(copies);
        copy.sceneIndex = sceneIndex;
        copy.replayVisuals.renderSky = replayVisuals.renderSky;
        return copy;
    }

    /** The current scene's in and out markers: an unset in is 0, an unset out the replay's last tick. */
    public StartAndEnd getExportStartAndEnd() {
        EditorScene scene = currentScene();
        if (scene == null || (scene.exportStartTicks < 0 && scene.exportEndTicks < 0)) {
            return new StartAndEnd(-1, -1);
        }
        int lastTick = Flashback.getReplayServer() != null ? Flashback.getReplayServer().getTotalReplayTicks() : -1;
        return new StartAndEnd(Math.max(0, scene.exportStartTicks), scene.exportEndTicks < 0 ? lastTick : scene.exportEndTicks);
    }

    /** The current scene's first and last keyframe tick, (-1, -1) without keyframes. */
    public StartAndEnd getFirstAndLastTicksInTracks() {
        EditorScene scene = currentScene();
        if (scene == null || scene.keyframeTicks.length == 0) {
            return new StartAndEnd(-1, -1);
        }
        return new StartAndEnd(Arrays.stream(scene.keyframeTicks).min().getAsInt(),
                Arrays.stream(scene.keyframeTicks).max().getAsInt());
    }

    private EditorScene currentScene() {
        long stamp = acquireRead();
        try {
            return getCurrentScene(stamp);
        } finally {
            release(stamp);
        }
    }

    public static class ReplayVisuals {
        public boolean renderSky = true;
    }

    public record StartAndEnd(int start, int end) {}
}
