// Stand-in for Flashback's file dialogs: the launcher completes an open dialog with the folder typed next.
package com.moulberry.flashback.exporting;

import java.util.concurrent.CompletableFuture;

public class AsyncFileDialogs {
    /** The folder dialog last opened, and the folder it opened on. */
    public static CompletableFuture<String> folderDialog;
    public static String folderDialogDefaultPath;

    public static CompletableFuture<String> openFolderDialog(String defaultPath) {
        folderDialogDefaultPath = defaultPath;
        folderDialog = new CompletableFuture<>();
        return folderDialog;
    }
}
