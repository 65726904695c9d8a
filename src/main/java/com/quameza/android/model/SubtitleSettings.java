/*
 * Holds immutable subtitle rendering options: whether to burn subtitles in, a base and a highlight
 * color, a font and a style. The constructor passes each text value through the static normalize
 * methods. As a result, the stored font and style are always one of the listed names, and each
 * color is either its fallback or an uppercase "#RRGGBB". defaults() gives burn-in enabled
 * together with the DEFAULT_ constants.
 */
package com.quameza.android.model;

public final class SubtitleSettings {
    public static final String DEFAULT_FONT = "arial";
    public static final String DEFAULT_STYLE = "bold_default";
    public static final String DEFAULT_BASE_COLOR = "#FFFFFF";
    public static final String DEFAULT_HIGHLIGHT_COLOR = "#FFFF00";

    private final boolean burnEnabled;
    private final String baseColor;
    private final String highlightColor;
    private final String font;
    private final String style;

    public SubtitleSettings(boolean burnEnabled, String baseColor, String highlightColor, String font, String style) {
        this.burnEnabled = burnEnabled;
        this.baseColor = normalizeHexColor(baseColor, DEFAULT_BASE_COLOR);
        this.highlightColor = normalizeHexColor(highlightColor, DEFAULT_HIGHLIGHT_COLOR);
        this.font = normalizeFont(font);
        this.style = normalizeStyle(style);
    }

    public static SubtitleSettings defaults() {
        return new SubtitleSettings(true, DEFAULT_BASE_COLOR, DEFAULT_HIGHLIGHT_COLOR, DEFAULT_FONT, DEFAULT_STYLE);
    }

    public boolean isBurnEnabled() {
        return burnEnabled;
    }

    public String getBaseColor() {
        return baseColor;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public String getFont() {
        return font;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Input is trimmed and lowercased before matching, so " Poppins " becomes "poppins". "arial",
     * unknown names, null and empty input all map to DEFAULT_FONT.
     */
    public static String normalizeFont(String value) {
        String safe = value == null ? "" : value.trim().toLowerCase();
        switch (safe) {
            case "poppins":
            case "lato":
            case "anton":
            case "bebas_neue":
            case "barlow_condensed":
                return safe;
            case "arial":
            default:
                return DEFAULT_FONT;
        }
    }

    /**
     * Matching works the same way as in normalizeFont: "Focus_Box" becomes "focus_box", and
     * anything unlisted becomes "bold_default".
     */
    public static String normalizeStyle(String value) {
        String safe = value == null ? "" : value.trim().toLowerCase();
        switch (safe) {
            case "clean_minimal":
            case "cinema_large":
            case "focus_box":
            case "bold_default":
                return safe;
            default:
                return DEFAULT_STYLE;
        }
    }

    /**
     * A missing "#" is added before validation, so "ff00aa" becomes "#FF00AA". Three-digit
     * shorthand such as "#FFF", eight digits, or any non-hex text returns the fallback.
     */
    public static String normalizeHexColor(String value, String fallback) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) {
            return fallback;
        }
        if (!safe.startsWith("#")) {
            safe = "#" + safe;
        }
        if (safe.matches("#[0-9A-Fa-f]{6}")) {
            return safe.toUpperCase();
        }
        return fallback;
    }
}
