// Stand-in for Flashback's utilities: the export filename template and its sequence count.
package com.moulberry.flashback;

import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

public class Utils {
    public static int exportSequenceCount = 1;

    /** Puts the current scene's name for %scene% and the sequence count for %seq%. */
    public static String resolveFilenameTemplate(String template) {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState != null) {
            long stamp = editorState.acquireRead();
            try {
                EditorScene scene = editorState.getCurrentScene(stamp);
                if (scene != null) {
                    template = template.replace("%scene%", scene.name);
                }
            } finally {
                editorState.release(stamp);
            }
        }
        return template.replace("%seq%", String.valueOf(exportSequenceCount));
    }
}
