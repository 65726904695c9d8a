/*
 * Builds a single scrolling screen in code, with account, source, clip and YouTube sections, and
 * routes every button to either direct UI-thread work or runInBackground. runInBackground shows a
 * busy text, runs the work on the single-thread executor, then posts either the show function's
 * text or the exception message back to the status view. ClipWorkflow holds the current source,
 * clip window, title, ratio and subtitle settings, and buildJob copies the form into it before
 * each job is created. lastSubtitle and lastExport carry results between steps: fetch a subtitle
 * before analyzing, and export before saving, uploading or cleaning the cache. Downloader,
 * exporter and uploader callbacks all write into the same status view.
 */
package com.quameza.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameza.android.analysis.SubtitleAnalysisService;
import com.quameza.android.auth.AuthApiClient;
import com.quameza.android.media.ClipExportCallbacks;
import com.quameza.android.media.ClipExportResult;
import com.quameza.android.media.ClipExporter;
import com.quameza.android.model.ClipCandidate;
import com.quameza.android.model.ClipJob;
import com.quameza.android.model.SubtitleSettings;
import com.quameza.android.model.VideoMetadata;
import com.quameza.android.source.DirectVideoLinkResolver;
import com.quameza.android.source.DownloadProgressListener;
import com.quameza.android.source.DownloadedSource;
import com.quameza.android.source.SourceDownloader;
import com.quameza.android.source.SubtitleResult;
import com.quameza.android.source.VideoMetadataReader;
import com.quameza.android.source.YouTubeSubtitleService;
import com.quameza.android.storage.JobStateStore;
import com.quameza.android.storage.ResultStorage;
import com.quameza.android.upload.YouTubeUploadCallbacks;
import com.quameza.android.upload.YouTubeUploadMetadata;
import com.quameza.android.upload.YouTubeUploader;
import com.quameza.android.workflow.ClipWorkflow;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The app's one screen, built in code. Network, disk and metadata work runs on one background
 * executor; every result or error message ends in the status view.
 */
public class MainActivity extends Activity implements DownloadProgressListener, ClipExportCallbacks, YouTubeUploadCallbacks {
    /**
     * Request code that onActivityResult checks so that only the document picker's result is
     * handled.
     */
    private static final int REQUEST_PICK_VIDEO = 1001;
    /**
     * The selected label itself is passed to workflow.setOutputAspectRatio, and restoreLastJob
     * maps a stored ratio back to a spinner index by looking it up in this array.
     */
    private static final String[] RATIOS = {"Original", "Portrait 9:16", "Landscape 16:9"};

    /**
     * With one thread, background tasks run one at a time in submission order, so a second button
     * press queues behind the current task instead of overlapping it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ClipWorkflow workflow = new ClipWorkflow();
    private final VideoMetadataReader metadataReader = new VideoMetadataReader();
    private final DirectVideoLinkResolver linkResolver = new DirectVideoLinkResolver();
    private final SourceDownloader sourceDownloader = new SourceDownloader();
    private final YouTubeSubtitleService subtitleService = new YouTubeSubtitleService();
    private final YouTubeUploader uploader = new YouTubeUploader();
    /**
     * These take a Context, so they are created in onCreate rather than at field initialisation.
     */
    private SubtitleAnalysisService analysisService;
    private AuthApiClient authClient;
    private JobStateStore jobStore;
    private ClipExporter exporter;
    private ResultStorage resultStorage;

    private LinearLayout content;
    private LinearLayout candidateList;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText passwordConfirmationInput;
    private EditText linkInput;
    private EditText clipCountInput;
    private EditText startInput;
    private EditText endInput;
    private EditText titleInput;
    private Spinner ratioSpinner;
    private CheckBox faceTrackingCheck;
    private CheckBox burnCheck;
    private EditText fontInput;
    private EditText styleInput;
    private EditText baseColorInput;
    private EditText highlightColorInput;
    private EditText tokenInput;
    private EditText descriptionInput;
    private EditText privacyInput;
    /**
     * The single output surface for results, errors and progress; off-thread callers reach it
     * through showStatus.
     */
    TextView status;

    /**
     * Set only by fetchSubtitle's UI-thread result handler; while it is null, analyze fails with a
     * message.
     */
    private SubtitleResult lastSubtitle;
    /**
     * Set by the exporter's onCompleted; saveToMovies, upload and cleanCache all read the output
     * from here.
     */
    private ClipExportResult lastExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analysisService = new SubtitleAnalysisService(this);
        authClient = new AuthApiClient(this);
        jobStore = new JobStateStore(this);
        exporter = new ClipExporter(this);
        resultStorage = new ResultStorage(this);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(getColor(R.color.acp_bg));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        scrollView.addView(content);

        setTitle(R.string.app_name);
        // The label, input, check and button helpers append to content in call order, so creating
        // status first places it at the top, above every section.
        status = label("", R.color.acp_text);
        status.setBackgroundColor(getColor(R.color.acp_surface_alt));
        status.setPadding(24, 24, 24, 24);

        label("Akun", R.color.acp_accent);
        nameInput = input("Nama", "", InputType.TYPE_CLASS_TEXT);
        emailInput = input("Email", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = input("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordConfirmationInput = input("Konfirmasi password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(content, "Daftar", this::register);
        button(content, "Masuk", this::login);
        button(content, "Profil", () -> runInBackground(this::describeProfile));
        button(content, "Limit clip", () -> runInBackground(this::describeLimit));
        // These three read-only account actions pass lambdas straight to runInBackground, so any
        // exception the client throws becomes the status text.
        button(content, "Status langganan", () -> runInBackground(() -> authClient.checkLicenseStatus().getMessage()));

        label("Source video", R.color.acp_accent);
        linkInput = input("Link video atau YouTube", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        button(content, "Pilih video lokal", this::pickLocalVideo);
        button(content, "Download link", this::downloadLink);
        button(content, "Ambil subtitle", this::fetchSubtitle);
        clipCountInput = input("Jumlah clip", "3", InputType.TYPE_CLASS_NUMBER);
        button(content, "Analisa", this::analyze);
        // Separate container that showCandidates refills; because its parent is not content, its
        // buttons get the darker tint.
        candidateList = new LinearLayout(this);
        candidateList.setOrientation(LinearLayout.VERTICAL);
        content.addView(candidateList);

        label("Clip", R.color.acp_accent);
        startInput = input("Start (detik)", "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        endInput = input("End (detik)", "60", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        titleInput = input("Judul clip", "", InputType.TYPE_CLASS_TEXT);
        ratioSpinner = new Spinner(this);
        ratioSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, RATIOS));
        content.addView(ratioSpinner);
        faceTrackingCheck = check("Ikuti wajah");
        burnCheck = check("Burn subtitle");
        fontInput = input("Font subtitle", "", InputType.TYPE_CLASS_TEXT);
        styleInput = input("Style subtitle", "", InputType.TYPE_CLASS_TEXT);
        baseColorInput = input("Warna dasar subtitle", "", InputType.TYPE_CLASS_TEXT);
        highlightColorInput = input("Warna highlight subtitle", "", InputType.TYPE_CLASS_TEXT);
        // Fills the subtitle fields with defaults; restoreLastJob may overwrite them right after.
        showSubtitleSettings(SubtitleSettings.defaults());
        button(content, "Buat job", this::createJob);
        button(content, "Export", this::startExport);
        // Runs on the UI thread; the outcome arrives later through onCanceled or onError.
        button(content, "Batal export", () -> exporter.cancel(this));
        button(content, "Simpan ke Movies", this::saveToMovies);
        button(content, "Bersihkan cache", this::cleanCache);

        label("YouTube", R.color.acp_accent);
        tokenInput = input("YouTube OAuth token", "", InputType.TYPE_CLASS_TEXT);
        descriptionInput = input("Deskripsi", "", InputType.TYPE_CLASS_TEXT);
        privacyInput = input("Privacy", "private", InputType.TYPE_CLASS_TEXT);
        button(content, "Upload YouTube", this::upload);

        setContentView(scrollView);
        // Called after every field exists, because restoring a job writes into the inputs, spinner
        // and checkbox.
        restoreLastJob();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones; a task already past its
        // work can still post to the UI thread.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void restoreLastJob() {
        // With no saved job, the workflow's current state is shown instead and the form keeps its
        // defaults.
        ClipJob job = jobStore.loadLastJob();
        if (job == null) {
            status.setText(workflow.describeCurrentState());
            return;
        }
        workflow.restoreJob(job);
        // Jobs store milliseconds, and showClipWindow turns them into seconds, e.g. 90500 becomes
        // "90.5".
        showClipWindow(job.getStartMs(), job.getEndMs());
        titleInput.setText(job.getTitle());
        // indexOf returns -1 for a ratio not in RATIOS, and Math.max clamps that to 0, "Original".
        ratioSpinner.setSelection(Math.max(0, Arrays.asList(RATIOS).indexOf(job.getOutputAspectRatio())));
        faceTrackingCheck.setChecked(job.isFaceTrackingEnabled());
        showSubtitleSettings(job.getSubtitleSettings());
        status.setText("Job terakhir dipulihkan:\n" + job.describe());
    }

    private void register() {
        // The fields are read on the UI thread before the task is queued, so the background lambda
        // never touches views.
        String name = text(nameInput);
        String email = text(emailInput);
        String password = text(passwordInput);
        String confirmation = text(passwordConfirmationInput);
        runInBackground(() -> {
            // The success text is returned only if register does not throw; otherwise
            // runInBackground shows the exception's message.
            authClient.register(name, email, password, confirmation);
            return "Pendaftaran berhasil. Silakan masuk.";
        });
    }

    /**
     * A login without an active subscription returns false and keeps no session.
     */
    private void login() {
        String email = text(emailInput);
        String password = text(passwordInput);
        runInBackground(() -> authClient.login(email, password)
                ? "Login berhasil."
                : "Login ditolak: akun belum punya langganan aktif.");
    }

    private void pickLocalVideo() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker, or a result without a URI are ignored silently.
        if (requestCode != REQUEST_PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Metadata is read on the executor; the workflow update and the form reset run in the show
        // function, on the UI thread.
        runInBackground(() -> metadataReader.read(this, uri), metadata -> {
            workflow.setLocalSource(uri.toString(), metadata);
            return showSource(metadata);
        });
    }

    private void downloadLink() {
        String link = text(linkInput);
        runInBackground(() -> {
            // The link is first resolved, then downloaded with this activity as the progress
            // listener, and the metadata is read from the downloaded local copy.
            DownloadedSource source = sourceDownloader.download(this, linkResolver.resolve(link), this);
            VideoMetadata metadata = metadataReader.read(this, source.getLocalUri());
            Uri audioUri = source.getAudioLocalUri();
            // The work returns a Supplier, and the show function Supplier::get runs it on the UI
            // thread, so the workflow update and showSource's form writes happen there.
            return (Supplier<String>) () -> {
                // The audio URI may be absent, in which case null is passed instead of a string.
                workflow.setDownloadedSource(source.getLocalUri().toString(), audioUri == null ? null : audioUri.toString(), metadata);
                return showSource(metadata);
            };
        }, Supplier::get);
    }

    /**
     * A new source with a known duration resets the clip window to the whole video.
     */
    private String showSource(VideoMetadata metadata) {
        // A duration of 0 or less counts as unknown and keeps the current window; 125000 ms sets
        // start "0.0" and end "125.0".
        if (metadata.getDurationMs() > 0L) {
            showClipWindow(0L, metadata.getDurationMs());
        }
        return workflow.describeCurrentState();
    }

    private void fetchSubtitle() {
        String link = text(linkInput);
        runInBackground(() -> subtitleService.fetchSubtitle(link), subtitle -> {
            lastSubtitle = subtitle;
            return String.format(Locale.US, "Subtitle: %s\nBahasa: %s\nPanjang teks: %d karakter",
                    subtitle.getVideoTitle(), subtitle.getLanguageLabel(), subtitle.getSubtitleText().length());
        });
    }

    private void analyze() {
        // Captured on the UI thread; the null check runs on the executor, so a missing subtitle
        // surfaces as the status message.
        SubtitleResult subtitle = lastSubtitle;
        SubtitleSettings settings = subtitleSettings();
        String count = text(clipCountInput);
        runInBackground(() -> {
            if (subtitle == null) {
                throw new IllegalStateException("Ambil subtitle YouTube dulu.");
            }
            // The count is parsed as a double and cast, which truncates, e.g. "3.7" becomes 3;
            // non-numeric text fails with the field-named message from number.
            return analysisService.analyze(subtitle, (int) number("Jumlah clip", count), settings);
        }, this::showCandidates);
    }

    private String showCandidates(List<ClipCandidate> candidates) {
        // Clears the previous analysis's buttons so only the latest candidates are listed.
        candidateList.removeAllViews();
        for (ClipCandidate candidate : candidates) {
            // Picking a candidate updates both the workflow and the form directly on the UI
            // thread, with no background work.
            button(candidateList, candidate.describe(), () -> {
                workflow.setClipWindow(candidate.getStartMs(), candidate.getEndMs());
                workflow.setTitle(candidate.getTitle());
                showClipWindow(candidate.getStartMs(), candidate.getEndMs());
                titleInput.setText(candidate.getTitle());
                status.setText(workflow.describeCurrentState());
            });
        }
        return candidates.size() + " kandidat clip. Pilih salah satu.";
    }

    /**
     * Runs entirely on the UI thread; any RuntimeException from buildJob or saveJob, such as a
     * non-numeric start, becomes the status text.
     */
    private void createJob() {
        try {
            ClipJob job = buildJob();
            jobStore.saveJob(job);
            status.setText(job.describe() + "\n\n" + jobStore.describeRecentJobs());
        } catch (RuntimeException error) {
            status.setText(error.getMessage());
        }
    }

    private void startExport() {
        try {
            ClipJob job = buildJob();
            status.setText("Export dimulai...");
            // Progress, completion, cancellation and errors come back through this activity's
            // ClipExportCallbacks methods.
            exporter.start(job, this);
        } catch (RuntimeException error) {
            status.setText(error.getMessage());
        }
    }

    private ClipJob buildJob() {
        // Seconds become milliseconds with rounding, e.g. "12.3456" gives 12345.6, which rounds to
        // 12346.
        workflow.setClipWindow(Math.round(number("Start", text(startInput)) * 1000.0),
                Math.round(number("End", text(endInput)) * 1000.0));
        workflow.setTitle(text(titleInput));
        workflow.setOutputAspectRatio((String) ratioSpinner.getSelectedItem());
        workflow.setFaceTrackingEnabled(faceTrackingCheck.isChecked());
        workflow.setSubtitleSettings(subtitleSettings());
        // Form values are pushed into the workflow first, so a job is always built from what is
        // currently on screen.
        return workflow.createJob();
    }

    private void cleanCache() {
        // The last export's file is captured on the UI thread, or null if nothing has been
        // exported yet.
        File current = lastExport == null ? null : lastExport.getOutputFile();
        runInBackground(() -> {
            resultStorage.cleanupOldTempFiles(current);
            return "Cache lama dibersihkan.";
        });
    }

    private void upload() {
        String token = text(tokenInput);
        // This is null when nothing has been exported, and is passed on as is.
        File file = lastExport == null ? null : lastExport.getOutputFile();
        YouTubeUploadMetadata metadata = new YouTubeUploadMetadata(text(titleInput), text(descriptionInput), text(privacyInput));
        status.setText("Upload dimulai...");
        // Uses the executor directly rather than runInBackground, because the uploader reports
        // through onProgress, onCompleted(String) and onError instead of returning a value.
        executor.execute(() -> uploader.upload(token, file, metadata, this));
    }

    private void saveToMovies() {
        // The null check runs on the executor, so "nothing exported yet" appears as the status
        // text like any other failure.
        ClipExportResult export = lastExport;
        runInBackground(() -> {
            if (export == null) {
                throw new IllegalStateException("Belum ada hasil export.");
            }
            return "Tersimpan di Movies: " + resultStorage.saveToMovies(export).getDisplayName();
        });
    }

    private String describeProfile() {
        AuthApiClient.ProfileInfo profile = authClient.getProfileInfo();
        return "Nama: " + profile.getName()
                + "\nEmail: " + profile.getEmail()
                + "\nTelepon: " + profile.getPhone()
                + "\nPaket: " + profile.getPlanName()
                + "\nStatus: " + profile.getLicenseStatus()
                + "\nBerakhir: " + profile.getExpiresAt();
    }

    private String describeLimit() {
        AuthApiClient.LimitInfo limit = authClient.getLimitInfo();
        // When limits are unavailable, only the client's message is shown and the quota lines are
        // skipped.
        if (!limit.isAvailable()) {
            return limit.getMessage();
        }
        return "Paket: " + limit.getPlanName() + " (" + limit.getStatus() + ", " + limit.getPeriodType() + ")"
                + "\nBerakhir: " + limit.getExpiresAt()
                + "\nSisa clip: " + limit.getClipsRemaining() + " dari " + limit.getClipsLimit()
                + "\nClip terpakai: " + limit.getClipsUsed()
                + "\nSisa job: " + limit.getJobsRemaining()
                + "\nSisa cek subtitle: " + limit.getSubtitleChecksRemaining()
                + "\nSisa menit analisa: " + limit.getAnalysisMinutesRemaining();
    }

    private SubtitleSettings subtitleSettings() {
        // The constructor order is burn, base color, highlight color, font, style, which differs
        // from the order of the fields on screen.
        return new SubtitleSettings(burnCheck.isChecked(), text(baseColorInput), text(highlightColorInput), text(fontInput), text(styleInput));
    }

    private void showSubtitleSettings(SubtitleSettings settings) {
        burnCheck.setChecked(settings.isBurnEnabled());
        fontInput.setText(settings.getFont());
        styleInput.setText(settings.getStyle());
        baseColorInput.setText(settings.getBaseColor());
        highlightColorInput.setText(settings.getHighlightColor());
    }

    private void showClipWindow(long startMs, long endMs) {
        startInput.setText(String.valueOf(startMs / 1000.0));
        endInput.setText(String.valueOf(endMs / 1000.0));
    }

    // Download and upload progress: both report bytes through the same signature.
    @Override
    public void onProgress(long doneBytes, long totalBytes) {
        // Posted through showStatus so it works from the download or upload thread; a total of 0
        // or less drops the "/ total" part, e.g. 2048 and 0 give "Proses: 2048 bytes".
        showStatus("Proses: " + doneBytes + (totalBytes > 0 ? " / " + totalBytes : "") + " bytes");
    }

    @Override
    public void onProgress(int progress) {
        // Unlike the byte-progress callback, this and the other export callbacks set the view
        // directly.
        status.setText("Export: " + progress + "%");
    }

    @Override
    public void onCompleted(ClipExportResult result) {
        lastExport = result;
        status.setText(result.describe());
    }

    @Override
    public void onCanceled() {
        status.setText("Export dibatalkan.");
    }

    @Override
    public void onCompleted(String videoId) {
        showStatus("Upload selesai. Video ID: " + videoId);
    }

    // Export and upload errors.
    @Override
    public void onError(String message) {
        showStatus(message);
    }

    private void runInBackground(Callable<String> task) {
        // Identity show function: the task's returned string is the status text.
        runInBackground(task, message -> message);
    }

    /**
     * work runs on the executor; show runs on the UI thread with its result and gives the status
     * text. A failure shows the exception's message.
     */
    private <T> void runInBackground(Callable<T> work, Function<T, String> show) {
        // Set before queueing, so the busy text appears even while an earlier task still holds the
        // executor.
        status.setText("Memproses...");
        executor.execute(() -> {
            try {
                T result = work.call();
                // show runs later on the UI thread, outside this try, so it may touch views.
                runOnUiThread(() -> status.setText(show.apply(result)));
            } catch (Exception error) {
                showStatus(error.getMessage());
            }
        });
    }

    private void showStatus(String message) {
        runOnUiThread(() -> status.setText(message));
    }

    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    private static double number(String name, String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException error) {
            // NumberFormatException is rethrown as IllegalStateException naming the field, which
            // callers catch as RuntimeException; empty input fails the same way.
            throw new IllegalStateException(name + " harus berupa angka.");
        }
    }

    private TextView label(String text, int colorRes) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(getColor(colorRes));
        view.setPadding(0, 24, 0, 8);
        content.addView(view);
        return view;
    }

    private EditText input(String hint, String value, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setInputType(inputType);
        input.setTextColor(getColor(R.color.acp_text));
        input.setHintTextColor(getColor(R.color.acp_muted));
        input.setBackgroundColor(getColor(R.color.acp_surface));
        content.addView(input);
        return input;
    }

    private CheckBox check(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(getColor(R.color.acp_text));
        content.addView(box);
        return box;
    }

    private void button(ViewGroup parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(getColor(R.color.acp_text));
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(
                parent == content ? R.color.acp_primary : R.color.acp_primary_dark)));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }
}
