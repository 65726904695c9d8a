// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class SubtitlesStream {
    private final String content;
    private final MediaFormat format;
    private final String languageTag;
    private final String displayLanguageName;

    public SubtitlesStream(String content, MediaFormat format, String languageTag, String displayLanguageName) {
        this.content = content;
        this.format = format;
        this.languageTag = languageTag;
        this.displayLanguageName = displayLanguageName;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * Returns the stored name; the extractor's version derives it from the language tag's locale.
     */
    public String getDisplayLanguageName() {
        return displayLanguageName;
    }
}
