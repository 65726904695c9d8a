/*
 * Serves as the app's entry point for clip suggestions. analyze requires a stored token and device
 * UID, then passes the subtitle, clip count and settings to AutoClipperApiClient, whose blocking
 * network calls and IllegalStateException failures pass straight through. buildLocalDraft derives
 * three fixed-length clips from WebVTT or SRT cue timings with no network call.
 */
package com.quameza.android.analysis;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quameza.android.model.ClipCandidate;
import com.quameza.android.model.SubtitleSettings;
import com.quameza.android.source.SubtitleResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subtitle analysis is delegated to the server. The app stores only a token/device UID.
 */
public final class SubtitleAnalysisService {
    private final AutoClipperApiClient apiClient;

    public SubtitleAnalysisService(@NonNull Context context) {
        this.apiClient = new AutoClipperApiClient(context);
    }

    @NonNull
    public List<ClipCandidate> analyze(@NonNull SubtitleResult result, int targetCount) {
        return analyze(result, targetCount, SubtitleSettings.defaults());
    }

    @NonNull
    public List<ClipCandidate> analyze(
            @NonNull SubtitleResult result,
            int targetCount,
            @Nullable SubtitleSettings settings
    ) {
        // This check runs before the client's own identical check, so a missing login gets this
        // message instead of the client's.
        if (!apiClient.isConfigured()) {
            throw new IllegalStateException("Masuk dulu dengan akun yang sudah berlangganan.");
        }

        return apiClient.analyzeSubtitle(result, targetCount, settings);
    }

    // Builds three evenly spread fallback clips from the subtitle cue times.
    @NonNull
    private List<ClipCandidate> buildLocalDraft(@Nullable String vtt) {
        List<Long> starts = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        // A null text yields no matches, which sends both the start and end steps to their
        // fallbacks.
        Matcher matcher = VTT_TIME.matcher(vtt == null ? "" : vtt);
        while (matcher.find()) {
            starts.add(parseTime(matcher, 1));
            ends.add(parseTime(matcher, 5));
        }

        // Uses the last cue's end, not the largest one, with a 60 s floor; with no cues it assumes
        // 180 s.
        long lastEnd = ends.isEmpty() ? 180_000L : Math.max(ends.get(ends.size() - 1), 60_000L);
        List<ClipCandidate> candidates = new ArrayList<>();
        // The window is lastEnd / 4 clamped to 20–60 s; for example 180,000 gives 45,000, 600,000
        // gives 60,000, and 60,000 gives 20,000.
        long window = Math.min(60_000L, Math.max(20_000L, lastEnd / 4L));

        for (int i = 0; i < 3; i++) {
            long fallbackStart = i * window;
            // The step is max(1, cues / 3); 10 cues give step 3 and indices 0, 3 and 6, while 2
            // cues give 0, 1 and 1 after clamping to the last index.
            long start = starts.isEmpty() ? fallbackStart : starts.get(Math.min(Math.max(1, starts.size() / 3) * i, starts.size() - 1));
            long end = Math.min(lastEnd, start + window);
            // When a start lies at or past lastEnd, the clip gets a flat 20 s length instead.
            if (end <= start) end = start + 20_000L;
            candidates.add(new ClipCandidate(
                    String.format(Locale.US, "Clip pilihan %d", i + 1),
                    start,
                    end,
                    "Bagian ini bisa dipakai sebagai awal clip. Silakan ubah waktunya bila perlu."
            ));
        }
        return candidates;
    }

    /**
     * Offset 1 reads the start groups and offset 5 the end groups. An absent hour counts as 0; for
     * example 01:02:03.456 gives ((1*60+2)*60+3)*1000+456 = 3,723,456 ms.
     */
    private long parseTime(@NonNull Matcher matcher, int offset) {
        String hourText = matcher.group(offset);
        int hours = hourText == null || hourText.isEmpty() ? 0 : Integer.parseInt(hourText);
        int minutes = Integer.parseInt(matcher.group(offset + 1));
        int seconds = Integer.parseInt(matcher.group(offset + 2));
        int millis = Integer.parseInt(matcher.group(offset + 3));
        return (((hours * 60L + minutes) * 60L + seconds) * 1000L) + millis;
    }

    /**
     * Accepts '.' or ',' before the milliseconds and an optional hour field, so both WebVTT and
     * SRT timing lines match.
     */
    private static final Pattern VTT_TIME = Pattern.compile(
            "(?:(\\d{2}):)?(\\d{2}):(\\d{2})[.,](\\d{3})\\s+-->\\s+(?:(\\d{2}):)?(\\d{2}):(\\d{2})[.,](\\d{3})"
    );
}
