// Stand-in for Flashback's editor state manager.
package com.moulberry.flashback.state;

public class EditorStateManager {
    /** The open replay's editor state, set by the launcher; null when none is open. */
    public static EditorState current;

    public static EditorState getCurrent() {
        return current;
    }
}
