// Stand-in for Flashback's editor scene: its name, in and out markers (-1 when unset) and keyframe ticks.
package com.moulberry.flashback.state;

public class EditorScene {
    public String name;
    public int exportStartTicks = -1;
    public int exportEndTicks = -1;
    public int[] keyframeTicks = new int[0];

    EditorScene copy() {
        EditorScene copy = new EditorScene();
        copy.name = name;
        copy.exportStartTicks = exportStartTicks;
        copy.exportEndTicks = exportEndTicks;
        copy.keyframeTicks = keyframeTicks.clone();
        return copy;
    }
}
