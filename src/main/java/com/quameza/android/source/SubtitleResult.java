/*
 * Holds fetched subtitles for one video: its URL, title, a language label and the subtitle text,
 * all stored as given and possibly null.
 */
package com.quameza.android.source;

public final class SubtitleResult {
    private final String videoUrl;
    private final String videoTitle;
    private final String languageLabel;
    private final String subtitleText;

    public SubtitleResult(String videoUrl, String videoTitle, String languageLabel, String subtitleText) {
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;
        this.languageLabel = languageLabel;
        this.subtitleText = subtitleText;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getLanguageLabel() {
        return languageLabel;
    }

    public String getSubtitleText() {
        return subtitleText;
    }
}
