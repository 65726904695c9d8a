/*
 * Checks that subtitle settings normalise their inputs: font and style names are trimmed and
 * lower-cased, names outside the allowed set fall back to defaults, and colours are kept only as
 * six hex digits, upper-cased with a leading #.
 */
package com.quameza.android.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SubtitleSettingsTest {
    @Test
    public void fontsAndStylesOutsideTheListFallBack() {
        SubtitleSettings settings = new SubtitleSettings(true, null, null, " Anton ", "CINEMA_LARGE ");
        assertEquals("anton", settings.getFont());
        assertEquals("cinema_large", settings.getStyle());
        assertEquals("arial", SubtitleSettings.normalizeFont("comic_sans"));
        assertEquals("arial", SubtitleSettings.normalizeFont(null));
        assertEquals("bold_default", SubtitleSettings.normalizeStyle("  "));
    }

    @Test
    public void onlySixDigitHexColoursAreKept() {
        assertEquals("#FF8800", SubtitleSettings.normalizeHexColor("ff8800", "#000000"));
        assertEquals("#ABCDEF", SubtitleSettings.normalizeHexColor(" #abcdef ", "#000000"));
        // Three-digit shorthand, eight digits with alpha and non-hex letters all give the fallback
        // argument rather than a partial or expanded colour.
        assertEquals("#000000", SubtitleSettings.normalizeHexColor("#FFF", "#000000"));
        assertEquals("#000000", SubtitleSettings.normalizeHexColor("#FF8800AA", "#000000"));
        assertEquals("#000000", SubtitleSettings.normalizeHexColor("zz8800", "#000000"));
        SubtitleSettings settings = new SubtitleSettings(true, "", "bad", "arial", "clean_minimal");
        assertEquals(SubtitleSettings.DEFAULT_BASE_COLOR, settings.getBaseColor());
        assertEquals(SubtitleSettings.DEFAULT_HIGHLIGHT_COLOR, settings.getHighlightColor());
    }
}
