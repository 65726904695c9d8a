/*
 * Runs the job store against Robolectric's in-memory shared preferences, file clip_jobs with keys
 * last_job and recent_jobs. The tests check three things: the recent list is newest first, holds
 * one entry per source and is capped at five; the last saved job reads back with the same
 * description; and unreadable JSON under those keys counts as no data rather than an error.
 */
package com.quameza.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quameza.android.model.ClipJob;
import com.quameza.android.model.VideoMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobStateStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobStateStore store = new JobStateStore(context);

    private static ClipJob job(String source, String title) {
        // Every helper job spans 0 to 2500 ms, which describeRecentJobs prints as 2.5s, so entries
        // differ only in source and title.
        return new ClipJob("Local video source", source, 0L, 2_500L, title);
    }

    @Test
    public void recentJobsPutTheNewestFirstOncePerSourceAndKeepFive() {
        for (String source : new String[] {"A", "B", "C", "D", "E"}) {
            store.saveJob(job(source, "clip " + source));
        }
        // After A to E the list reads E D C B A; saving C again moves it to the top under its new
        // title instead of adding a second C, giving C E D B A, and F then pushes out A, giving F
        // C E D B.
        store.saveJob(job("C", "lagi"));
        store.saveJob(job("F", "baru"));
        assertEquals("Recent jobs:"
                + "\n1. Local video source | baru | 2.5s"
                + "\n2. Local video source | lagi | 2.5s"
                + "\n3. Local video source | clip E | 2.5s"
                + "\n4. Local video source | clip D | 2.5s"
                + "\n5. Local video source | clip B | 2.5s", store.describeRecentJobs());
    }

    @Test
    public void lastJobComesBackWithItsMetadata() {
        ClipJob saved = new ClipJob("Downloaded link source", "file:///v.mp4", "file:///a.m4a", 1_000L, 9_000L,
                "Klip", new VideoMetadata(20_000L, 1280, 720, 90), "Portrait 9:16", true);
        store.saveJob(saved);
        assertEquals(saved.describe(), store.loadLastJob().describe());
    }

    @Test
    public void unreadableJsonGivesNoJobAndAnEmptyListThatTheNextSaveReplaces() {
        context.getSharedPreferences("clip_jobs", Context.MODE_PRIVATE).edit()
                .putString("last_job", "{broken")
                .putString("recent_jobs", "not json")
                .commit();
        assertNull(store.loadLastJob());
        assertEquals("Recent jobs: belum ada", store.describeRecentJobs());
        store.saveJob(job("A", "satu"));
        assertEquals("Recent jobs:\n1. Local video source | satu | 2.5s", store.describeRecentJobs());
    }
}
