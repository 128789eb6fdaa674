// Stand-in for Flashback's relocated Dear ImGui, drawn as text: each widget prints a line (its visible label and
// value), and each frame takes the user's typed action: "click LABEL", "type LABEL=TEXT" or "pick LABEL=OPTION".
package imgui.moulberry90;

import imgui.moulberry90.type.ImString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ImGui {
    private static final int WRAP_COLUMNS = 100;
    private static final StringBuilder frame = new StringBuilder();
    private static final Set<String> openPopups = new HashSet<>();
    private static String action;
    private static boolean actionTaken;
    private static boolean sameLine;
    private static boolean lastItemEdited;
    private static int depth;
    private static int wrapDepth;
    private static float nextItemWidth;
    private static String currentPopup;

    /** Host: starts a frame that takes the given action, null for none. */
    public static void newFrame(String userAction) {
        frame.setLength(0);
        action = userAction;
        actionTaken = false;
    }

    /** Host: what the frame drew, with its action reported when no widget took it. */
    public static String endFrame() {
        if (action != null && !actionTaken) {
            line("(nothing took: " + action + ")");
        }
        return frame.toString();
    }

    public static boolean menuItem(String label) {
        return button(label);
    }

    public static boolean button(String label) {
        return take("click", label, "[" + visible(label) + "]") != null;
    }

    public static boolean button(String label, float width, float height) {
        // The size is ignored, whereas ImGui draws the button at the given width and height.
        return button(label);
    }

    public static boolean checkbox(String label, boolean checked) {
        return take("click", label, (checked ? "[x] " : "[ ] ") + visible(label)) != null;
    }

    public static boolean inputText(String label, ImString text) {
        String typed = take("type", label, visible(label) + ": " + text.get());
        if (typed == null) {
            return false;
        }
        StringBuilder allowed = new StringBuilder();
        for (char c : typed.toCharArray()) {
            if (text.inputData.allowedChars.isEmpty() || text.inputData.allowedChars.indexOf(c) >= 0) {
                allowed.append(c);
            }
        }
        text.set(allowed.toString());
        return true;
    }

    public static boolean inputInt(String label, int[] values) {
        double[] typed = typedNumbers(label, Arrays.toString(values));
        for (int i = 0; typed != null && i < Math.min(typed.length, values.length); i++) {
            values[i] = (int) typed[i];
        }
        return typed != null;
    }

    public static boolean inputFloat(String label, float[] values) {
        return sliderFloat(label, values, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static boolean sliderFloat(String label, float[] values, float min, float max) {
        double[] typed = typedNumbers(label, Arrays.toString(values));
        for (int i = 0; typed != null && i < Math.min(typed.length, values.length); i++) {
            values[i] = (float) Math.max(min, Math.min(max, typed[i]));
        }
        return typed != null;
    }

    /** Host: a combo box showing current; the index of the option picked this frame, or -1. */
    public static int combo(String label, String current, String[] options) {
        String picked = take("pick", label, visible(label) + ": <" + current + "> (" + String.join(" | ", options) + ")");
        return picked == null ? -1 : Arrays.asList(options).indexOf(picked);
    }

    public static boolean isItemDeactivatedAfterEdit() {
        // True only for the item drawn last, and only in the same frame a typed action lands on
        // it, since one action both edits and ends the edit; ImGui turns it true on the frame the
        // field loses focus.
        return lastItemEdited;
    }

    public static void text(String text) {
        line(wrapDepth > 0 ? wrap(text) : text);
    }

    public static void textUnformatted(String text) {
        text(text);
    }

    public static void textColored(int color, String text) {
        // The color is dropped, so colored text prints like plain text.
        text(text);
    }

    public static void textWrapped(String text) {
        line(wrap(text));
    }

    public static void pushTextWrapPos() {
        wrapDepth++;
    }

    public static void popTextWrapPos() {
        wrapDepth--;
    }

    public static void dummy(float width, float height) {
        // A blank line stands in for the spacer whatever its size, where ImGui reserves that many
        // pixels.
        line("");
    }

    public static void sameLine() {
        sameLine = true;
    }

    /** Widths have no meaning in text: the width is taken and dropped by the next item. */
    public static void setNextItemWidth(float width) {
        nextItemWidth = width;
    }

    public static float getContentRegionAvailX() {
        // Fixed at 700, unlike ImGui, which gives the width left in the current window or column.
        return WRAP_COLUMNS * 7;
    }

    public static void openPopup(String id) {
        openPopups.add(id(id));
    }

    public static boolean beginPopupModal(String name) {
        if (!openPopups.contains(id(name))) {
            return false;
        }
        currentPopup = id(name);
        line("== " + visible(name) + " ==");
        depth++;
        return true;
    }

    public static void endPopup() {
        depth--;
    }

    public static void closeCurrentPopup() {
        openPopups.remove(currentPopup);
    }

    public static boolean beginChild(String id, float width, float height, boolean border) {
        // Always reports the child as visible, whereas ImGui returns false when it is clipped or
        // collapsed.
        depth++;
        return true;
    }

    public static void endChild() {
        depth--;
    }

    /** Draws an item; what this frame's action gives it ("" for a click), or null when the action is not for it. */
    private static String take(String verb, String label, String shown) {
        line(shown);
        nextItemWidth = 0;
        lastItemEdited = false;
        String prefix = verb + " " + visible(label);
        if (action == null || actionTaken || !action.startsWith(prefix)) {
            return null;
        }
        String rest = action.substring(prefix.length());
        if (verb.equals("click") ? !rest.isEmpty() : !rest.startsWith("=")) {
            return null;
        }
        actionTaken = true;
        lastItemEdited = verb.equals("type");
        return verb.equals("click") ? "" : rest.substring(1);
    }

    private static double[] typedNumbers(String label, String shown) {
        String typed = take("type", label, visible(label) + ": " + shown.substring(1, shown.length() - 1));
        try {
            return typed == null ? null : Arrays.stream(typed.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void line(String text) {
        if (sameLine) {
            frame.append("  ").append(text);
        } else {
            frame.append(frame.length() > 0 ? "\n" : "").append("  ".repeat(depth)).append(text);
        }
        sameLine = false;
    }

    private static String wrap(String text) {
        StringBuilder wrapped = new StringBuilder();
        int lineStart = 0;
        for (String word : text.split(" ")) {
            if (wrapped.length() > lineStart) {
                boolean full = wrapped.length() - lineStart + word.length() >= WRAP_COLUMNS;
                wrapped.append(full ? "\n" + "  ".repeat(depth) : " ");
                lineStart = full ? wrapped.length() : lineStart;
            }
            wrapped.append(word);
        }
        return wrapped.toString();
    }

    /** The text before ## is what a label shows. */
    private static String visible(String label) {
        return label.contains("##") ? label.substring(0, label.indexOf("##")) : label;
    }

    /** From ###, only the rest of a label makes its id. */
    private static String id(String label) {
        return label.contains("###") ? label.substring(label.indexOf("###")) : label;
    }
}
