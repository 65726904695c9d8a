// Replacement for NewPipe Extractor (not served on Maven Central): the formats this app and the
// stand-in's stream lists use.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"),
    WEBM("webm"),
    M4A("m4a"),
    WEBMA("webm"),
    VTT("vtt"),
    SRT("srt"),
    TTML("ttml"),
    TRANSCRIPT1("srv1"),
    TRANSCRIPT2("srv2"),
    TRANSCRIPT3("srv3");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
