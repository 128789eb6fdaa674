// Stand-in for Flashback's relocated Dear ImGui text buffer.
package imgui.moulberry90.type;

public class ImString {
    public final InputData inputData = new InputData();
    private String text;

    public ImString(String text) {
        this.text = text != null ? text : "";
    }

    public String get() {
        return text;
    }

    public void set(String text) {
        this.text = text;
    }

    public static class InputData {
        /** The characters that typing may enter; empty lets all through. */
        public String allowedChars = "";
    }
}
