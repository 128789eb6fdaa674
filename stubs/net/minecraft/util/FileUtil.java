// Stand-in for Minecraft's file name helper.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtil {
    public static String findAvailableName(Path folder, String name, String extension) throws IOException {
        // Unlike Minecraft, illegal characters are not replaced.
        String candidate = name + extension;
        for (int i = 1; Files.exists(folder.resolve(candidate)); i++) {
            candidate = name + " (" + i + ")" + extension;
        }
        return candidate;
    }
}
