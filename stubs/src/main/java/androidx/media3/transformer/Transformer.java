// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls. No video is
// decoded or encoded: start copies the source bytes of the video item to the output path on a
// background thread, reports progress, stops on cancel, and calls the listener on the looper the
// Transformer was built on. It prints one line per export: source, clip window, effects, output.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    private final Context context;
    private final Handler listenerHandler;
    private final List<Listener> listeners;
    private Thread worker;
    private volatile boolean running;
    private volatile boolean canceled;
    private volatile long bytesWritten;
    private volatile long totalBytes;

    private Transformer(Context context, Looper looper, List<Listener> listeners) {
        this.context = context;
        this.listenerHandler = new Handler(looper);
        this.listeners = listeners;
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        start(new Composition.Builder(Collections.singletonList(
                EditedMediaItemSequence.withVideoFrom(Collections.singletonList(editedMediaItem)))).build(), path);
    }

    public void start(Composition composition, String path) {
        EditedMediaItem item = videoItem(composition);
        MediaItem mediaItem = item.mediaItem;
        long clipMs = mediaItem.clipEndPositionMs == MediaItem.END_OF_SOURCE
                ? 0L
                : mediaItem.clipEndPositionMs - mediaItem.clipStartPositionMs;
        Presentation size = presentation(item.effects);
        System.out.println("Transformer: " + mediaItem.uri + " [" + mediaItem.clipStartPositionMs + ".."
                + mediaItem.clipEndPositionMs + " ms] effects=" + item.effects.videoEffects + " -> " + path);

        // A second start while one copy runs just launches another worker here, unlike Media3,
        // which throws when an export is already in progress.
        running = true;
        canceled = false;
        bytesWritten = 0L;
        worker = new Thread(() -> {
            try (InputStream input = open(mediaItem.uri); OutputStream output = new FileOutputStream(path)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (!canceled && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    bytesWritten += read;
                }
            } catch (IOException | RuntimeException error) {
                running = false;
                // Every failure, even an unsupported scheme or a runtime error, gets this one
                // file-not-found code, unlike Media3, which picks the code from the failure.
                ExportException exception = new ExportException(
                        "Source cannot be read: " + error.getMessage(), error, "ERROR_CODE_IO_FILE_NOT_FOUND");
                listenerHandler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onError(composition, new ExportResult(0L, 0L, 0, 0), exception);
                    }
                });
                return;
            }
            running = false;
            if (canceled) {
                return;
            }
            ExportResult result = new ExportResult(clipMs, bytesWritten,
                    size == null ? 0 : size.width, size == null ? 0 : size.height);
            listenerHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onCompleted(composition, result);
                }
            });
        }, "transformer-stand-in");
        worker.start();
    }

    public int getProgress(ProgressHolder progressHolder) {
        if (!running) {
            return PROGRESS_STATE_NOT_STARTED;
        }
        if (totalBytes <= 0L) {
            return PROGRESS_STATE_UNAVAILABLE;
        }
        progressHolder.progress = (int) Math.min(100L, bytesWritten * 100L / totalBytes);
        return PROGRESS_STATE_AVAILABLE;
    }

    /**
     * Returns once the copy has stopped, so nothing is written to the output after it.
     */
    public void cancel() {
        canceled = true;
        running = false;
        try {
            // Before any start the worker is null here, unlike Media3, whose cancel simply returns
            // when no export exists.
            worker.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first item that keeps its video; an audio-only sequence is not copied.
     */
    private EditedMediaItem videoItem(Composition composition) {
        for (EditedMediaItemSequence sequence : composition.sequences) {
            for (EditedMediaItem item : sequence.editedMediaItems) {
                if (!item.removeVideo) {
                    return item;
                }
            }
        }
        throw new IllegalArgumentException("Composition has no video item.");
    }

    /**
     * The last Presentation effect, which sets the output size; null when there is none.
     */
    private static Presentation presentation(Effects effects) {
        Presentation presentation = null;
        for (Effect effect : effects.videoEffects) {
            if (effect instanceof Presentation) {
                presentation = (Presentation) effect;
            }
        }
        return presentation;
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            totalBytes = file.length();
            return new FileInputStream(file);
        }
        if ("content".equals(uri.getScheme())) {
            totalBytes = 0L;
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("No content at " + uri);
            }
            return input;
        }
        throw new IOException("Unsupported source " + uri);
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Ignores its argument, as do the audio MIME and trim setters below; Media3 applies them
         * to the export.
         */
        public Builder setVideoMimeType(String videoMimeType) {
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            return this;
        }

        public Builder experimentalSetTrimOptimizationEnabled(boolean enabled) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            // Media3 falls back to the main looper when the building thread has none; this stub
            // takes Looper.myLooper() as it is.
            return new Transformer(context, Looper.myLooper(), listeners);
        }
    }
}
