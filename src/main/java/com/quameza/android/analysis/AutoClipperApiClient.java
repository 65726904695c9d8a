/*
 * Runs a server-side highlight analysis as a fixed sequence of authenticated JSON calls. It starts
 * a job, posts the trimmed transcript as that job's subtitle result, then triggers analysis. If
 * the reply has no highlights but is flagged queued, it polls the job until the job reports done,
 * no highlight, failure, or the wait limit runs out. Every call goes through request, which reads
 * the base URL, token and device UID from private shared preferences each time, so stored changes
 * apply to the next call. All failures surface as IllegalStateException, and every public call
 * blocks the calling thread.
 */
package com.quameza.android.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quameza.android.model.ClipCandidate;
import com.quameza.android.model.SubtitleSettings;
import com.quameza.android.source.SubtitleResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small HTTP client for the analysis backend.
 *
 * The app creates a job, sends the cleaned subtitle text to the server and reads back
 * the highlights the server found. It only authenticates with the stored token and device UID.
 */
public final class AutoClipperApiClient {
    /**
     * Preferences file read for the token, device_uid and optional api_base_url keys.
     */
    private static final String PREFS_NAME = "autoclipper_api";
    private static final String DEFAULT_BASE_URL = "https://clips.service.example/api";
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    /**
     * The read timeout applies to each blocking read, including the wait for the analyze POST to
     * answer.
     */
    private static final int READ_TIMEOUT_MS = 120_000;
    private static final int ANALYSIS_POLL_INTERVAL_MS = 8_000;
    /**
     * 15 * 60 * 1000 = 900,000 ms, so at the 8,000 ms interval the loop makes at most about 112
     * polls, and fewer when requests are slow.
     */
    private static final int ANALYSIS_MAX_WAIT_MS = 15 * 60 * 1000;

    private final SharedPreferences prefs;

    public AutoClipperApiClient(@NonNull Context context) {
        // Using the application context keeps this client from holding on to a shorter-lived
        // context passed in.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both values are trimmed first, so whitespace-only entries count as missing. The base URL is
     * not checked because baseUrl falls back to the default.
     */
    public boolean isConfigured() {
        return !token().isEmpty() && !deviceUid().isEmpty();
    }

    /**
     * Uses SubtitleSettings.defaults(), so whether subtitles are burned in follows those defaults.
     */
    @NonNull
    public List<ClipCandidate> analyzeSubtitle(@NonNull SubtitleResult subtitle, int targetCount) {
        return analyzeSubtitle(subtitle, targetCount, SubtitleSettings.defaults());
    }

    @NonNull
    public List<ClipCandidate> analyzeSubtitle(
            @NonNull SubtitleResult subtitle,
            int targetCount,
            @Nullable SubtitleSettings settings
    ) {
        if (!isConfigured()) {
            throw new IllegalStateException("Akun belum tersambung.");
        }
        try {
            // Clamps the count to 1..20; for example 0 becomes 1, 35 becomes 20 and 5 stays 5.
            int requested = Math.max(1, Math.min(20, targetCount));
            // A null settings object counts as burn-enabled.
            JSONObject job = post("jobs/start", new JSONObject()
                    .put("source_url", subtitle.getVideoUrl())
                    .put("source_title", cleanTitle(subtitle.getVideoTitle()))
                    .put("requested_clips_count", requested)
                    .put("requested_aspect_ratio", "9:16")
                    .put("requested_resolution", "1080x1920")
                    .put("requested_burn_subtitles", settings == null || settings.isBurnEnabled())
                    .put("requested_srt_export", false)
                    .put("analysis_type", "standard")
                    .put("device_uid", deviceUid()));

            // getJSONObject and getInt throw JSONException when data or id is missing, which the
            // catch below turns into the unreadable-reply error.
            int jobId = job.getJSONObject("data").getInt("id");

            // The transcript is capped at 24,000 characters by compact, and the language comes
            // from the last segment of the label (see parseLanguage).
            JSONObject subtitleResult = new JSONObject()
                    .put("device_uid", deviceUid())
                    .put("subtitle_available", true)
                    .put("subtitle_source", "youtube_caption")
                    .put("subtitle_language", parseLanguage(subtitle.getLanguageLabel()))
                    .put("subtitle_is_auto_generated", true)
                    .put("subtitle_path", JSONObject.NULL)
                    .put("transcript_text_path", JSONObject.NULL)
                    .put("transcript_text", compact(subtitle.getSubtitleText(), 24_000));

            // The reply body is ignored; only a non-2xx status matters, because request throws on
            // those.
            post("jobs/" + jobId + "/subtitle-check-result", subtitleResult);

            JSONObject analyzeBody = new JSONObject()
                    .put("device_uid", deviceUid())
                    .put("analysis_type", "standard");

            JSONObject analyzeResponse = post("jobs/" + jobId + "/analyze", analyzeBody);
            // Highlights can arrive directly in the analyze reply, either under data or under
            // data.job.
            JSONArray highlights = extractHighlights(analyzeResponse);
            // The server may queue the analysis; poll the job until highlights are ready.
            if (highlights.length() == 0 && isQueued(analyzeResponse)) {
                highlights = waitForHighlights(jobId);
            }

            // Invalid entries are dropped here, so a list of only bad entries also ends in the
            // exception below.
            List<ClipCandidate> candidates = toCandidates(highlights);

            if (candidates.isEmpty()) {
                throw new IllegalStateException("AI belum menemukan bagian yang cukup kuat untuk dibuat clip.");
            }

            return candidates;
        } catch (JSONException e) {
            throw new IllegalStateException("Jawaban server belum bisa dibaca.", e);
        }
    }

    @NonNull
    private JSONArray waitForHighlights(int jobId) throws JSONException {
        // Elapsed wall-clock time is checked before each sleep, so the first poll happens one
        // interval after the analyze call.
        long started = System.currentTimeMillis();
        while (System.currentTimeMillis() - started < ANALYSIS_MAX_WAIT_MS) {
            sleep();

            JSONObject response = get("jobs/" + jobId);
            JSONObject data = response.optJSONObject("data");
            // A reply without data is treated as "not ready yet" rather than as an error.
            if (data == null) continue;

            String status = data.optString("status", "");
            String analysisStatus = data.optString("analysis_status", "");

            // Failure is checked before analysis status. The server's error_message is shown when
            // present.
            if ("failed".equalsIgnoreCase(status)) {
                throw new IllegalStateException(data.optString("error_message", "Analisa belum berhasil."));
            }

            if ("done".equalsIgnoreCase(analysisStatus)) {
                JSONArray highlights = data.optJSONArray("highlights");
                return highlights == null ? new JSONArray() : highlights;
            }

            // Either status field can signal "no highlight", and that case returns an empty array,
            // which the caller turns into its own error.
            if ("no_highlight".equalsIgnoreCase(analysisStatus) || "no_highlight_found".equalsIgnoreCase(status)) {
                return new JSONArray();
            }
        }

        throw new IllegalStateException("Analisa terlalu lama. Coba lagi beberapa menit lagi.");
    }

    @NonNull
    private JSONObject post(@NonNull String path, @NonNull JSONObject body) {
        return request("POST", path, body);
    }

    @NonNull
    private JSONObject get(@NonNull String path) {
        return request("GET", path, null);
    }

    @NonNull
    private JSONObject request(@NonNull String method, @NonNull String path, @Nullable JSONObject body) {
        HttpURLConnection connection = null;
        try {
            // baseUrl strips trailing slashes, so joining with "/" gives exactly one separator.
            URL url = new URL(baseUrl() + "/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-App-Version", "0.7.0-private");
            connection.setRequestProperty("X-Device-UID", deviceUid());
            connection.setRequestProperty("Authorization", "Bearer " + token());

            // Only POST passes a body; GET sends nothing and leaves output disabled.
            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            // getResponseCode sends the request and waits for the status, so connect and read
            // timeouts surface here as IOException.
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; readBody
            // turns null into an empty string.
            String response = readBody(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // For a non-2xx reply the server's JSON message field is used if readable, otherwise
            // the generic fallback.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException(extractMessage(response, "Analisa belum berhasil."));
            }
            // An empty body becomes an empty object, so callers see no data and take their
            // empty-result paths.
            return response.trim().isEmpty() ? new JSONObject() : new JSONObject(response);
        } catch (IOException e) {
            throw new IllegalStateException("Koneksi ke server belum berhasil.", e);
        } catch (JSONException e) {
            throw new IllegalStateException("Jawaban server belum bisa dibaca.", e);
        } finally {
            // Runs on success and on every exception path, releasing the connection in both cases.
            if (connection != null) connection.disconnect();
        }
    }

    @NonNull
    private String readBody(@Nullable InputStream input) throws IOException {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        }
    }

    @NonNull
    private JSONArray extractHighlights(@NonNull JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) return new JSONArray();
        JSONArray highlights = data.optJSONArray("highlights");
        if (highlights != null) return highlights;
        JSONObject job = data.optJSONObject("job");
        if (job != null && job.optJSONArray("highlights") != null) return job.optJSONArray("highlights");
        return new JSONArray();
    }

    private boolean isQueued(@NonNull JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        // A missing queued flag counts as false, so an empty, unqueued reply goes straight to
        // toCandidates and fails there.
        return data != null && data.optBoolean("queued", false);
    }

    @NonNull
    private List<ClipCandidate> toCandidates(@NonNull JSONArray highlights) {
        List<ClipCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < highlights.length(); i++) {
            JSONObject item = highlights.optJSONObject(i);
            if (item == null) continue;
            double startSec = item.optDouble("start_second", 0);
            double endSec = item.optDouble("end_second", startSec);
            if (endSec <= startSec) continue;
            String title = item.optString("suggested_title", "");
            if (title == null || title.trim().isEmpty()) {
                title = String.format(Locale.US, "Clip pilihan %d", i + 1);
            }
            candidates.add(new ClipCandidate(
                    title,
                    Math.round(startSec * 1000.0),
                    Math.round(endSec * 1000.0),
                    item.optString("reason", "")
            ));
        }
        return candidates;
    }

    @NonNull
    private String extractMessage(@Nullable String response, @NonNull String fallback) {
        try {
            JSONObject body = new JSONObject(response == null ? "" : response);
            String message = body.optString("message", "");
            return message == null || message.trim().isEmpty() ? fallback : message;
        } catch (JSONException ignored) {
            return fallback;
        }
    }

    @NonNull
    private String compact(@Nullable String value, int maxChars) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() <= maxChars) return clean;
        return clean.substring(0, maxChars);
    }

    @NonNull
    private String parseLanguage(@Nullable String value) {
        String clean = value == null ? "" : value.trim();
        int slash = clean.lastIndexOf('/');
        if (slash >= 0 && slash < clean.length() - 1) return clean.substring(slash + 1).trim();
        return clean.isEmpty() ? "id" : clean;
    }

    @NonNull
    private String cleanTitle(@Nullable String value) {
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? "YouTube Video" : clean;
    }

    /**
     * Restores the interrupt flag before throwing, so callers up the stack can still see the
     * interruption and polling stops.
     */
    private void sleep() {
        try {
            Thread.sleep(ANALYSIS_POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Proses dibatalkan.", e);
        }
    }

    @NonNull
    private String baseUrl() {
        String value = prefs.getString("api_base_url", DEFAULT_BASE_URL);
        if (value == null || value.trim().isEmpty()) value = DEFAULT_BASE_URL;
        return value.trim().replaceAll("/+$", "");
    }

    @NonNull
    private String token() {
        String value = prefs.getString("token", "");
        return value == null ? "" : value.trim();
    }

    @NonNull
    private String deviceUid() {
        String value = prefs.getString("device_uid", "");
        return value == null ? "" : value.trim();
    }
}
