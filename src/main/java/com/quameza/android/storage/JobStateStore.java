/*
 * Persists clip jobs as JSON in private shared preferences. saveJob stores each job twice: as the
 * single last job, and at the head of a short recent list. loadLastJob rebuilds a ClipJob from the
 * last-job string, and describeRecentJobs turns the recent list into display text. toJson and
 * fromJson/metadataFromJson are the two halves of one format, so any field meant to round-trip
 * must be handled in both. Missing or malformed stored JSON gives null or an empty list rather
 * than an exception.
 */
package com.quameza.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameza.android.model.ClipJob;
import com.quameza.android.model.VideoMetadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobStateStore {
    private static final String PREFS_NAME = "clip_jobs";
    private static final String KEY_LAST_JOB = "last_job";
    private static final String KEY_RECENT_JOBS = "recent_jobs";
    /**
     * Cap on the recent list; saveJob stops copying older entries once the new list holds this
     * many.
     */
    private static final int MAX_RECENT_JOBS = 5;

    private final SharedPreferences prefs;

    public JobStateStore(Context context) {
        // Takes the application context, so the stored preferences reference is not tied to any
        // single activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveJob(ClipJob job) {
        JSONObject jobJson = toJson(job);
        JSONArray recentJobs = loadRecentJobsJson();
        JSONArray nextRecentJobs = new JSONArray();

        // The new job always goes first, so the list is newest first; e.g. stored [A,B,C,D,E] plus
        // a new F gives [F,A,B,C,D], and E is dropped.
        nextRecentJobs.put(jobJson);
        for (int i = 0; i < recentJobs.length() && nextRecentJobs.length() < MAX_RECENT_JOBS; i++) {
            JSONObject existing = recentJobs.optJSONObject(i);
            if (existing == null) {
                continue;
            }

            // An older entry with the same sourceValue is skipped, so re-saving a source moves it
            // to the front instead of duplicating it: [A,B,C] plus B' gives [B',A,C].
            if (job.getSourceValue().equals(existing.optString("sourceValue"))) {
                continue;
            }

            nextRecentJobs.put(existing);
        }

        // Both keys go through one editor, so the last job and the recent list are committed
        // together; apply writes to disk asynchronously.
        prefs.edit()
                .putString(KEY_LAST_JOB, jobJson.toString())
                .putString(KEY_RECENT_JOBS, nextRecentJobs.toString())
                .apply();
    }

    public ClipJob loadLastJob() {
        String raw = prefs.getString(KEY_LAST_JOB, "");
        // Nothing has been saved yet, so there is no last job to restore.
        if (raw == null || raw.isEmpty()) {
            return null;
        }

        try {
            return fromJson(new JSONObject(raw));
        } catch (JSONException ignored) {
            // A corrupted stored string is treated the same as having no saved job.
            return null;
        }
    }

    public String describeRecentJobs() {
        JSONArray recentJobs = loadRecentJobsJson();
        if (recentJobs.length() == 0) {
            return "Recent jobs: belum ada";
        }

        StringBuilder summary = new StringBuilder("Recent jobs:");
        for (int i = 0; i < recentJobs.length(); i++) {
            JSONObject item = recentJobs.optJSONObject(i);
            if (item == null) {
                continue;
            }

            // Each line shows the label, title and duration in seconds, with fallbacks for missing
            // keys; a durationMs of 12500 prints as 12.5s. Numbering follows the array position,
            // so a skipped non-object entry leaves a gap in the numbers.
            summary.append("\n")
                    .append(i + 1)
                    .append(". ")
                    .append(item.optString("sourceLabel", "Source"))
                    .append(" | ")
                    .append(item.optString("title", "Untitled"))
                    .append(" | ")
                    .append(item.optLong("durationMs") / 1000.0)
                    .append("s");
        }

        return summary.toString();
    }

    private JSONArray loadRecentJobsJson() {
        // A missing key defaults to an empty array, and unparsable text also yields an empty
        // array, so both callers always get a usable list.
        String raw = prefs.getString(KEY_RECENT_JOBS, "[]");
        try {
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    private JSONObject toJson(ClipJob job) {
        JSONObject json = new JSONObject();
        try {
            json.put("sourceLabel", job.getSourceLabel());
            json.put("sourceValue", job.getSourceValue());
            json.put("audioSourceValue", job.getAudioSourceValue());
            json.put("startMs", job.getStartMs());
            json.put("endMs", job.getEndMs());
            // durationMs is stored for the summary text; fromJson does not read it back.
            json.put("durationMs", job.getDurationMs());
            json.put("title", job.getTitle());
            json.put("outputAspectRatio", job.getOutputAspectRatio());
            json.put("faceTrackingEnabled", job.isFaceTrackingEnabled());

            // Metadata is nested only when present; a job saved without it loads back with null
            // metadata.
            VideoMetadata metadata = job.getMetadata();
            if (metadata != null) {
                JSONObject metadataJson = new JSONObject();
                metadataJson.put("durationMs", metadata.getDurationMs());
                metadataJson.put("width", metadata.getWidth());
                metadataJson.put("height", metadata.getHeight());
                metadataJson.put("rotationDegrees", metadata.getRotationDegrees());
                json.put("metadata", metadataJson);
            }
        } catch (JSONException ignored) {
            // Keep whatever fields were written before the failure.
        }
        return json;
    }

    private ClipJob fromJson(JSONObject json) {
        // Absent keys fall back to an empty string, zero for the longs, "Original" for the aspect
        // ratio and false for face tracking.
        return new ClipJob(
                json.optString("sourceLabel"),
                json.optString("sourceValue"),
                json.optString("audioSourceValue"),
                json.optLong("startMs"),
                json.optLong("endMs"),
                json.optString("title"),
                metadataFromJson(json.optJSONObject("metadata")),
                json.optString("outputAspectRatio", "Original"),
                json.optBoolean("faceTrackingEnabled", false)
        );
    }

    private VideoMetadata metadataFromJson(JSONObject json) {
        // No nested object means no metadata; within the object, missing numeric keys read as
        // zero.
        if (json == null) {
            return null;
        }

        return new VideoMetadata(
                json.optLong("durationMs"),
                json.optInt("width"),
                json.optInt("height"),
                json.optInt("rotationDegrees")
        );
    }
}
