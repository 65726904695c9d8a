/*
 * Drives the clip workflow through its setters and createJob. createJob is expected to validate
 * the source first, then the clip window. A new source with a known duration replaces the window
 * with the whole video, and restoring a saved job reproduces it field for field.
 */
package com.quameza.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quameza.android.model.ClipJob;
import com.quameza.android.model.SubtitleSettings;
import com.quameza.android.model.VideoMetadata;

import org.junit.Test;

public class ClipWorkflowTest {
    /**
     * Returns the message of the IllegalStateException from createJob; reaching fail means
     * validation passed.
     */
    private static String failure(ClipWorkflow workflow) {
        try {
            workflow.createJob();
        } catch (IllegalStateException expected) {
            return expected.getMessage();
        }
        fail("createJob passed");
        return null;
    }

    @Test
    public void validationReportsTheFirstFailureInOrder() {
        ClipWorkflow workflow = new ClipWorkflow();
        // Start after end would also fail, but the missing source is reported first.
        workflow.setClipWindow(5_000L, 1_000L);
        assertEquals("Pilih video lokal atau masukkan link terlebih dahulu.", failure(workflow));

        workflow.setLinkSource("  https://example.com/a.mp4 ");
        // The link source has no known duration, so 0 to 0 fails only on end not exceeding start,
        // and -5 to 10 on the negative start.
        workflow.setClipWindow(0L, 0L);
        assertEquals("End time harus lebih besar dari start time.", failure(workflow));
        workflow.setClipWindow(-5L, 10L);
        assertEquals("Start time tidak boleh negatif.", failure(workflow));

        // The local source brings a 30,000 ms duration, so an end of 30,001 is rejected while
        // exactly 30,000 is allowed.
        workflow.setLocalSource("content://video/1", new VideoMetadata(30_000L, 1920, 1080, 0));
        workflow.setClipWindow(0L, 30_001L);
        assertEquals("End time tidak boleh melewati durasi video.", failure(workflow));
        workflow.setClipWindow(0L, 30_000L);
        assertEquals(30_000L, workflow.createJob().getDurationMs());
    }

    @Test
    public void newSourceResetsTheWindowOnlyWithAKnownDuration() {
        ClipWorkflow workflow = new ClipWorkflow();
        workflow.setClipWindow(2_000L, 8_000L);
        // Duration 0 counts as unknown, so the 2000 to 8000 window set beforehand is kept.
        workflow.setDownloadedSource("file:///v.mp4", "file:///a.m4a", new VideoMetadata(0L, 0, 0, 0));
        ClipJob job = workflow.createJob();
        assertEquals(2_000L, job.getStartMs());
        assertTrue(job.hasSeparateAudioSource());

        // This overload has no separate audio, shown by the empty audio value, and the 45,000 ms
        // duration resets the window to 0 to 45,000.
        workflow.setDownloadedSource("file:///v.mp4", new VideoMetadata(45_000L, 0, 0, 0));
        job = workflow.createJob();
        assertEquals(0L, job.getStartMs());
        assertEquals(45_000L, job.getEndMs());
        assertEquals("", job.getAudioSourceValue());
    }

    @Test
    public void restoreCopiesTheJobAsStoredAndIgnoresNull() {
        ClipJob saved = new ClipJob("Downloaded link source", "file:///v.mp4", "file:///a.m4a", 1_000L, 4_000L,
                " Judul ", null, "Portrait 9:16", true, new SubtitleSettings(false, "00ff00", "", "lato", "focus_box"));
        ClipWorkflow workflow = new ClipWorkflow();
        workflow.restoreJob(saved);
        workflow.restoreJob(null);

        ClipJob job = workflow.createJob();
        assertEquals(saved.describe(), job.describe());
        // The title keeps its surrounding spaces, while the subtitle colour comes back normalised
        // from 00ff00 to #00FF00.
        assertEquals(" Judul ", job.getTitle());
        assertEquals("#00FF00", job.getSubtitleSettings().getBaseColor());
        assertTrue(workflow.describeCurrentState().endsWith("Subtitle burn: Tidak\nAudio: terpisah"));
        assertNull(job.getMetadata());
    }
}
