/*
 * Exercises saving an export to the shared Movies collection and cleaning temporary files, with
 * Robolectric's shadow content resolver recording the rows inserted and deleted. Test files are
 * created under the app cache folder with a chosen age. This lets cleanup be checked against a
 * cut-off that an age of one day and one hour passes and a fresh file does not.
 */
package com.quameza.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.quameza.android.media.ClipExportResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultStorageTest {
    /**
     * 25 hours in milliseconds: 25 × 60 × 60 × 1000 = 90,000,000.
     */
    private static final long DAY_AND_HOUR_MS = 25L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ResultStorage storage = new ResultStorage(context);

    /**
     * Returns the message of the IllegalStateException that saveToMovies throws, and fails the
     * test if the save goes through.
     */
    private static String failure(ResultStorage storage, File file) {
        try {
            storage.saveToMovies(new ClipExportResult(file, 1_000L, 10L, 0, 0));
        } catch (IllegalStateException expected) {
            return expected.getMessage();
        }
        fail("saved " + file);
        return null;
    }

    private File file(String folder, String name, long ageMs) throws Exception {
        File file = new File(new File(context.getCacheDir(), folder), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // Backdates the modification time by ageMs; the assertTrue stops the test if the change is
        // refused, since the age checks would then mean nothing.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMs));
        return file;
    }

    @Test
    public void missingFileIsRefusedAndAFailedCopyRemovesTheEntry() throws Exception {
        assertEquals("File hasil export tidak ditemukan.", failure(storage, new File(context.getCacheDir(), "none.mp4")));

        // Here the file exists but the copy into the inserted row fails under Robolectric; the
        // test expects that row, whose display name gains the .mp4 suffix, to be deleted again.
        String message = failure(storage, file("exports", "clip", 0L));
        assertTrue(message, message.startsWith("Gagal menyimpan hasil export: "));
        assertEquals("content://media/external/video/media/1",
                shadowOf(context.getContentResolver()).getDeletedUris().get(0).toString());
        assertEquals("clip.mp4", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_display_name"));
    }

    @Test
    public void cleanupRemovesOnlyOldFilesOfTheTwoCacheFoldersAndKeepsTheCurrentResult() throws Exception {
        File oldExport = file("exports", "old.mp4", DAY_AND_HOUR_MS);
        File current = file("exports", "current.mp4", DAY_AND_HOUR_MS);
        File fresh = file("exports", "fresh.mp4", 0L);
        File oldDownload = file("source-downloads", "old.mp4", DAY_AND_HOUR_MS);
        File elsewhere = file("other", "old.mp4", DAY_AND_HOUR_MS);

        // current is as old as oldExport but is passed in, so it must survive; elsewhere is old
        // but lies outside exports and source-downloads.
        storage.cleanupOldTempFiles(current);
        assertFalse(oldExport.exists());
        assertFalse(oldDownload.exists());
        assertTrue(current.exists());
        assertTrue(fresh.exists());
        assertTrue(elsewhere.exists());
    }
}
