package app.crypto;

/**
 * A component's visibility: VISIBLE, HIDDEN or COLLAPSED, read from text or a flag.
 */
public class ViewState {
    private final String state;

    public ViewState(boolean visible) {
        state = visible ? "VISIBLE" : "HIDDEN";
    }

    public ViewState(String text) {
        String s = text == null ? "" : text.trim().toUpperCase();
        if (s.equals("COLLAPSED") || s.equals("GONE")) {
            state = "COLLAPSED";
        } else if (s.equals("HIDDEN") || s.equals("INVISIBLE") || s.equals("FALSE")) {
            state = "HIDDEN";
        } else {
            state = "VISIBLE";
        }
    }

    public boolean isVisible() {
        return state.equals("VISIBLE");
    }

    @Override
    public String toString() {
        return state;
    }
}
