// Stand-in for Flashback's ImGui helpers, built on the text-drawn ImGui stand-in.
package com.moulberry.flashback.editor.ui;

import com.moulberry.flashback.combo_options.ComboOption;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.type.ImString;

import java.util.Arrays;

public class ImGuiHelper {
    public static ImString createResizableImString(String text) {
        return new ImString(text);
    }

    public static String getString(ImString string) {
        return string.get();
    }

    /**
     * The flags go unused in this stub, while Dear ImGui's popup modal applies the window flags it
     * is given.
     */
    public static boolean beginPopupModalCloseable(String name, int flags) {
        return ImGui.beginPopupModal(name);
    }

    public static void endPopupModalCloseable() {
        ImGui.endPopup();
    }

    public static void separatorWithText(String text) {
        ImGui.text("--- " + text + " ---");
    }

    public static void tooltip(String text) {
        ImGui.sameLine();
        ImGui.textUnformatted("(" + text + ")");
    }

    public static boolean inputInt(String label, int[] values) {
        return ImGui.inputInt(label, values);
    }

    public static boolean inputFloat(String label, float[] values) {
        return ImGui.inputFloat(label, values);
    }

    public static <T extends Enum<T> & ComboOption> T enumCombo(String label, T current) {
        return enumCombo(label, current, current.getDeclaringClass().getEnumConstants());
    }

    public static <T extends ComboOption> T enumCombo(String label, T current, T[] options) {
        String[] texts = Arrays.stream(options).map(ComboOption::text).toArray(String[]::new);
        int picked = ImGui.combo(label, current != null ? current.text() : "", texts);
        return picked >= 0 ? options[picked] : current;
    }

    public static boolean combo(String label, int[] current, String[] items) {
        int picked = ImGui.combo(label, current[0] >= 0 && current[0] < items.length ? items[current[0]] : "", items);
        if (picked >= 0) {
            current[0] = picked;
        }
        return picked >= 0;
    }
}
