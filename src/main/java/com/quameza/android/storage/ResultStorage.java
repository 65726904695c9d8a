/*
 * Publishes an exported MP4 into the shared Movies collection through MediaStore, and prunes old
 * files from the app's cache. saveToMovies checks that the export exists, inserts a MediaStore row
 * and streams the file into it with copyToUri. On Android 10 and later it then clears the pending
 * flag. Any failure after the insert deletes the row and rethrows. cleanupOldTempFiles is separate
 * and removes day-old files from two cache folders while sparing the current result.
 */
package com.quameza.android.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.quameza.android.media.ClipExportResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public final class ResultStorage {
    /**
     * Relative path used on Android 10 and later; it matches the folder created by hand on older
     * versions.
     */
    private static final String RESULT_DIR = "Movies/Auto Clipper Pro";
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long TEMP_MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    private final Context context;

    public ResultStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    public SavedResult saveToMovies(ClipExportResult export) {
        File exportFile = export.getOutputFile();
        // The export must already exist on disk; otherwise nothing is inserted into MediaStore.
        if (exportFile == null || !exportFile.exists()) {
            throw new IllegalStateException("File hasil export tidak ditemukan.");
        }

        String displayName = buildDisplayName(exportFile);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.SIZE, exportFile.length());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, RESULT_DIR);
            // IS_PENDING 1 hides the new item from other apps until the copy finishes and the flag
            // is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before Android 10 there is no relative path column, so the folder is created
            // directly and the absolute target path goes in DATA.
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File clipperDir = new File(moviesDir, "Auto Clipper Pro");
            if (!clipperDir.exists() && !clipperDir.mkdirs()) {
                throw new IllegalStateException("Folder Movies tidak bisa dibuat.");
            }
            File targetFile = new File(clipperDir, displayName);
            values.put(MediaStore.MediaColumns.DATA, targetFile.getAbsolutePath());
        }

        // Creates the empty entry; a null URI means the provider refused it.
        Uri targetUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (targetUri == null) {
            throw new IllegalStateException("MediaStore tidak bisa membuat file tujuan.");
        }

        try {
            copyToUri(exportFile, resolver, targetUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues doneValues = new ContentValues();
                // Clearing the pending flag publishes the finished file.
                doneValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(targetUri, doneValues, null, null);
            }
            return new SavedResult(targetUri, displayName);
        } catch (IOException | RuntimeException error) {
            // Deleting the row keeps a half-written or still-pending entry out of the collection.
            resolver.delete(targetUri, null, null);
            throw new IllegalStateException("Gagal menyimpan hasil export: " + error.getMessage(), error);
        }
    }

    public void cleanupOldTempFiles(File currentResultFile) {
        // Only these two cache subfolders are scanned; the current result is passed down so it
        // survives even when old.
        cleanupOldTempFiles(new File(context.getCacheDir(), "exports"), currentResultFile);
        cleanupOldTempFiles(new File(context.getCacheDir(), "source-downloads"), currentResultFile);
    }

    private void copyToUri(File inputFile, ContentResolver resolver, Uri targetUri) throws IOException {
        try (FileInputStream input = new FileInputStream(inputFile);
             OutputStream output = resolver.openOutputStream(targetUri, "w")) {
            // A null stream becomes an IOException, so the catch in saveToMovies deletes the
            // entry.
            if (output == null) {
                throw new IOException("Output stream MediaStore tidak tersedia.");
            }

            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    private String buildDisplayName(File exportFile) {
        String name = exportFile.getName();
        if (name == null || name.trim().isEmpty()) {
            name = "auto-clipper-pro-export.mp4";
        }
        // The extension check ignores case: "clip.MP4" is kept as is, while "clip" becomes
        // "clip.mp4".
        if (!name.toLowerCase(Locale.US).endsWith(".mp4")) {
            name = name + ".mp4";
        }
        return name;
    }

    private void cleanupOldTempFiles(File directory, File currentResultFile) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        long cutoffTime = System.currentTimeMillis() - TEMP_MAX_AGE_MS;
        String currentPath = currentResultFile == null ? "" : currentResultFile.getAbsolutePath();
        for (File file : files) {
            // Subfolders are not entered, and the current result file is never deleted here.
            if (!file.isFile() || file.getAbsolutePath().equals(currentPath)) {
                continue;
            }

            // Files last modified before the cutoff are removed: with the cutoff 24 hours ago, a
            // 25-hour-old file is deleted and a 23-hour-old one kept; a failed delete is ignored.
            if (file.lastModified() < cutoffTime) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }
}
