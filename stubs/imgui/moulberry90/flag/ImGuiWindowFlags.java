// Stand-in for the window flags of Flashback's relocated Dear ImGui: the one flag that the mod passes.
package imgui.moulberry90.flag;

public final class ImGuiWindowFlags {
    public static final int AlwaysAutoResize = 64;
}
