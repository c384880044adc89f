package app.core.common.constants;

/**
 * Fixed texts shared by several screens.
 */
public final class Charsets {
    /** What the home-page URL input starts with when no own URL is set yet. */
    public static final String DEFAULT_PAGE = "https://";

    private Charsets() {
    }
}
