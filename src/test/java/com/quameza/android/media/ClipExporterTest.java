/*
 * Runs ClipExporter under Robolectric on small temporary files and checks the order and content of
 * its callbacks, the effect chain it prints, and what lands in the cache's exports folder. Each
 * callback appends one string per event to events. waitForEvents polls for those strings while
 * idling the main looper, so callbacks posted there are delivered.
 */
package com.quameza.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.quameza.android.model.ClipJob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipExporterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One exporter per test; its running state carries across start and cancel calls.
     */
    private final ClipExporter exporter = new ClipExporter(context);
    private final List<String> events = new ArrayList<>();
    private final ClipExportCallbacks callbacks = new ClipExportCallbacks() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onCompleted(ClipExportResult result) {
            events.add("completed " + result.getOutputFile().getName());
        }

        @Override
        public void onError(String message) {
            events.add(message);
        }

        @Override
        public void onCanceled() {
            events.add("canceled");
        }
    };

    private ClipJob job(String source, String ratio) {
        // A 0 to 3000 ms window, which matches the [0..3000 ms] text in the printed chain.
        return new ClipJob("Downloaded link source", source, 0L, 3_000L, "Klip", null, ratio, false);
    }

    private String source() throws Exception {
        File file = temp.newFile();
        // 50000 zero bytes; the output size check below expects exactly this length.
        Files.write(file.toPath(), new byte[50_000]);
        return Uri.fromFile(file).toString();
    }

    private void waitForEvents(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms (about 5 s), stopping as soon as count events have arrived; it
        // does not fail on timeout, so the following get or assertion does.
        for (int i = 0; i < 250 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void busyStartAndIdleCancelAreErrors() throws Exception {
        // Cancelling with nothing running is reported as an error, not ignored.
        exporter.cancel(callbacks);
        exporter.start(job(source(), "Original"), callbacks);
        // A second start while the first export runs is refused; the events show both refusals
        // arriving before the first export completes.
        exporter.start(job(source(), "Original"), callbacks);
        waitForEvents(3);
        assertEquals("Tidak ada export yang sedang berjalan.", events.get(0));
        assertEquals("Export masih berjalan. Cancel dulu sebelum mulai export baru.", events.get(1));
        assertTrue(events.get(2), events.get(2).startsWith("completed "));
    }

    @Test
    public void portraitAndLandscapeScaleToTheirFrameWithoutACropWhenFaceTrackingIsOff() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            exporter.start(job(source(), "Portrait 9:16"), callbacks);
            waitForEvents(1);
            // The lowercase "landscape" still yields 1920x1080.
            exporter.start(job(source(), "landscape"), callbacks);
            waitForEvents(2);
        } finally {
            System.setOut(console);
        }
        // With the last ClipJob argument false, no Crop effect appears, only the Presentation that
        // scales to the frame.
        assertTrue(printed.toString(), printed.toString().contains("[0..3000 ms] effects=[Presentation(1080x1920)]"));
        assertTrue(printed.toString(), printed.toString().contains("[0..3000 ms] effects=[Presentation(1920x1080)]"));
    }

    @Test
    public void separateAudioGoesThroughTheCompositionThatTakesTheVideoItem() throws Exception {
        File audio = temp.newFile();
        Files.write(audio.toPath(), new byte[10]);
        exporter.start(new ClipJob("Downloaded link source", source(), Uri.fromFile(audio).toString(), 0L, 3_000L,
                "Klip", null, "Original", false), callbacks);
        waitForEvents(1);
        File exports = new File(context.getCacheDir(), "exports");
        // The output length equals the 50000-byte video source, not video plus the 10-byte audio
        // file.
        assertEquals(50_000L, new File(exports, events.get(0).substring("completed ".length())).length());
    }

    @Test
    public void unreadableSourceReportsTheErrorAndLeavesNoOutput() throws InterruptedException {
        exporter.start(job(Uri.fromFile(new File(temp.getRoot(), "missing.mp4")).toString(), "Original"), callbacks);
        waitForEvents(1);
        assertTrue(events.get(0), events.get(0).startsWith("Export gagal: Source cannot be read: "));
        // The exports folder is created but left empty.
        assertEquals(0, new File(context.getCacheDir(), "exports").listFiles().length);
    }
}
