// The stand-in host's launcher: does Fabric Loader's and Flashback's part in starting the mod (entrypoints, TAIL
// injections, opening a replay file), then runs editor frames drawn as text, one a line of standard input.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.windows.ExportQueueWindow;
import com.moulberry.flashback.editor.ui.windows.MainMenuBar;
import com.moulberry.flashback.exporting.AsyncFileDialogs;
import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import imgui.moulberry90.ImGui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Launcher {
    private static final Gson GSON = new Gson();
    /** TAIL injection handlers, by target "class.method". */
    private static final Map<String, List<Method>> TAIL_INJECTIONS = new HashMap<>();

    /** A replay file: its length, sky, camera, and editor scenes. */
    private static final class Replay {
        int totalTicks;
        boolean renderSky = true;
        double[] position = new double[3];
        float yaw;
        float pitch;
        List<EditorScene> scenes = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("-- frame 0 --\n" + frame(null));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int frames = 1;
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println("-- frame " + frames++ + " --\n" + frame(line));
        }
    }

    /** Loads the mod as Fabric does, then opens the replay file. */
    public static void start(Path replayFile) throws Exception {
        JsonObject mod = resource("fabric.mod.json");
        // Entrypoints are read only as plain class-name strings, whereas Fabric Loader also
        // accepts an object with a value and an adapter.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                    .onInitializeClient();
        }
        TAIL_INJECTIONS.clear();
        // Configs are read only as plain strings, unlike Fabric's object form with a config key,
        // and only each config's client list is applied, whereas Mixin also applies its mixins
        // list.
        for (JsonElement configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = resource(configName.getAsString());
            for (JsonElement mixin : config.getAsJsonArray("client")) {
                applyMixin(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
            }
        }

        Replay replay = GSON.fromJson(Files.readString(replayFile), Replay.class);
        Flashback.replayServer = new ReplayServer(replay.totalTicks);
        EditorStateManager.current = new EditorState(replay.scenes);
        EditorStateManager.current.replayVisuals.renderSky = replay.renderSky;
        Minecraft.getInstance().player = new LocalPlayer(
                new Vec3(replay.position[0], replay.position[1], replay.position[2]), replay.yaw, replay.pitch);
    }

    /** Runs one editor frame on a line of input (an action, or the folder for an open dialog) and returns what it drew. */
    public static String frame(String line) throws Exception {
        if (folderDialogOpen()) {
            AsyncFileDialogs.folderDialog.complete(line == null || line.isBlank() ? null : line);
            line = null;
        }
        ImGui.newFrame(line == null || line.isBlank() ? null : line);
        MainMenuBar.renderInner();
        // TAIL handlers run here by reflection after the method returns, instead of being woven
        // into its bytecode as Mixin does, and no other injection point is ever registered.
        for (Method handler : TAIL_INJECTIONS.getOrDefault(MainMenuBar.class.getName() + ".renderInner", List.of())) {
            handler.invoke(null, new CallbackInfo("renderInner", false));
        }
        ExportQueueWindow.render();
        String drawn = ImGui.endFrame();
        if (folderDialogOpen()) {
            drawn += "\nFolder dialog at '" + AsyncFileDialogs.folderDialogDefaultPath + "': type a folder (empty cancels)";
        }
        return drawn;
    }

    private static boolean folderDialogOpen() {
        return AsyncFileDialogs.folderDialog != null && !AsyncFileDialogs.folderDialog.isDone();
    }

    /** Registers the mixin's TAIL handlers on the targets of its @Mixin (a class-file annotation, read with ASM). */
    @SuppressWarnings("unchecked")
    private static void applyMixin(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                continue;
            }
            // Targets come only from @Mixin's value classes; Mixin also accepts targets named as
            // strings, which are ignored here.
            for (Type target : (List<Type>) annotation.values.get(annotation.values.indexOf("value") + 1)) {
                for (Method handler : mixin.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null) {
                        continue;
                    }
                    for (At at : inject.at()) {
                        for (String method : at.value().equals("TAIL") ? inject.method() : new String[0]) {
                            handler.setAccessible(true);
                            TAIL_INJECTIONS.computeIfAbsent(target.getClassName() + "." + method, k -> new ArrayList<>())
                                    .add(handler);
                        }
                    }
                }
            }
        }
    }

    private static JsonObject resource(String name) throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/" + name)) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }
}
