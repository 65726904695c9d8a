/*
 * Talks to a remote JSON account API over HttpURLConnection to log in, register, and read license,
 * quota and profile data. It keeps the bearer token, device id and base URL in private
 * SharedPreferences. Public methods send requests through post, which is unauthenticated, or
 * getAuthorized, which sends the stored token and device id, then parse the nested data object
 * into small immutable result types. getAuthorized reports non-2xx replies as ApiRequestException
 * with the status: the readers clear the token on 401 or 403 and treat 422 as no active
 * subscription. Every call blocks on the network, and until login stores a token the readers only
 * report a missing session.
 */
package com.quameza.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApiClient {
    /**
     * Used when no base URL is stored or the stored one is blank; baseUrl also trims trailing
     * slashes before paths are appended.
     */
    private static final String DEFAULT_BASE_URL = "https://service.example/api";
    private static final String PREFS_NAME = "autoclipper_api";
    /**
     * Sent as the X-App-Version header on every request and as app_version in the login payload.
     */
    private static final String APP_VERSION = "0.7.0-private";
    /**
     * Connect and read timeouts in milliseconds: 20 s to open the connection and 60 s for each
     * read while waiting for the reply.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final Context context;
    /**
     * Holds the keys token, device_uid and api_base_url; clearSession removes only token, so the
     * device id and base URL outlive a lost session.
     */
    private final SharedPreferences prefs;

    public AuthApiClient(Context context) {
        // The application context is kept rather than the caller's, so the client can outlive an
        // activity without holding on to it.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasSession() {
        // getOrCreateDeviceUid always returns a non-empty value and may store a new one on first
        // call, so in practice this checks only for a stored token.
        return !token().isEmpty() && !getOrCreateDeviceUid().isEmpty();
    }

    /**
     * Maps the license/status reply to one of three states; network and parse failures in
     * getAuthorized are IllegalStateException, not ApiRequestException, so they pass straight
     * through to the caller.
     */
    public LicenseStatus checkLicenseStatus() {
        if (!hasSession()) {
            return LicenseStatus.needsLogin("Masuk dulu untuk melanjutkan.");
        }

        try {
            JSONObject response = getAuthorized("license/status");
            JSONObject data = response.optJSONObject("data");
            // A missing level anywhere in data.license.plan leaves planName empty, which still
            // counts as active, just with the shorter message.
            String planName = "";
            if (data != null) {
                JSONObject license = data.optJSONObject("license");
                if (license != null) {
                    JSONObject plan = license.optJSONObject("plan");
                    if (plan != null) planName = plan.optString("name", "");
                }
            }

            // For example a plan name of ' Pro ' is trimmed and appended after a colon; a blank
            // name gives the plain active message.
            String message = planName.trim().isEmpty() ? "Langganan aktif." : "Langganan aktif: " + planName.trim() + ".";

            return LicenseStatus.active(message);
        } catch (ApiRequestException apiError) {
            // An authorization failure means the stored token is no longer accepted, so it is
            // removed before asking for a new login; the next hasSession then returns false.
            if (apiError.statusCode == 401 || apiError.statusCode == 403) {
                clearSession();
                return LicenseStatus.needsLogin(cleanMessage(apiError.getMessage(), "Sesi akun habis. Masuk sekali lagi."));
            }
            // 422 is read as a valid login without a usable subscription, so the token is kept.
            if (apiError.statusCode == 422) {
                return LicenseStatus.needsSubscription(cleanMessage(apiError.getMessage(), "Langganan kamu belum aktif atau sudah habis."));
            }
            // Any other status becomes an exception, keeping the server's message when it sent
            // one.
            throw new IllegalStateException(cleanMessage(apiError.getMessage(), "Status langganan belum bisa dicek."), apiError);
        }
    }

    /**
     * Reads the same license/status endpoint as checkLicenseStatus but keeps every plan, license
     * and quota field for display.
     */
    public LimitInfo getLimitInfo() {
        if (!hasSession()) {
            throw new IllegalStateException("Masuk dulu untuk melihat limit clip.");
        }

        try {
            JSONObject response = getAuthorized("license/status");
            JSONObject data = response.optJSONObject("data");
            // Each lookup tolerates a missing parent, so optText and optQuota receive null and
            // return their fallbacks instead of failing.
            JSONObject license = data == null ? null : data.optJSONObject("license");
            JSONObject plan = license == null ? null : license.optJSONObject("plan");
            // quota sits beside license under data, not inside it.
            JSONObject quota = data == null ? null : data.optJSONObject("quota");

            return new LimitInfo(
                    optText(plan, "name", "-"),
                    optText(license, "status", "-"),
                    optText(license, "period_type", "-"),
                    optText(license, "expires_at", "Tidak ada tanggal berakhir"),
                    optQuota(quota, "clips_remaining"),
                    optQuota(quota, "clips_limit"),
                    optQuota(quota, "clips_used"),
                    optQuota(quota, "jobs_remaining"),
                    optQuota(quota, "subtitle_checks_remaining"),
                    optQuota(quota, "analysis_minutes_remaining")
            );
        } catch (ApiRequestException apiError) {
            if (apiError.statusCode == 401 || apiError.statusCode == 403) {
                clearSession();
                throw new IllegalStateException("Sesi akun habis. Masuk sekali lagi.", apiError);
            }
            // Unlike an auth failure, 422 returns a result with isAvailable false and every field
            // set to '-', so the caller can still show the message.
            if (apiError.statusCode == 422) {
                return LimitInfo.unavailable(cleanMessage(apiError.getMessage(), "Langganan kamu belum aktif atau sudah habis."));
            }
            throw new IllegalStateException(cleanMessage(apiError.getMessage(), "Limit clip belum bisa dibaca."), apiError);
        }
    }

    /**
     * Profile data comes from auth/me; errors map as in getLimitInfo except that 422 is handled
     * like any other failure.
     */
    public ProfileInfo getProfileInfo() {
        if (!hasSession()) {
            throw new IllegalStateException("Masuk dulu untuk melihat profil.");
        }

        try {
            JSONObject response = getAuthorized("auth/me");
            JSONObject data = response.optJSONObject("data");
            JSONObject user = data == null ? null : data.optJSONObject("user");
            JSONObject license = data == null ? null : data.optJSONObject("license");

            // The plan name prefers license.plan_name, then license.plan, then '-'; the inner
            // optText runs first whether or not plan_name is present.
            return new ProfileInfo(
                    optText(user, "name", "-"),
                    optText(user, "email", "-"),
                    optText(user, "phone", "-"),
                    optText(license, "plan_name", optText(license, "plan", "-")),
                    optText(license, "status", "-"),
                    optText(license, "expires_at", "Tidak ada tanggal berakhir")
            );
        } catch (ApiRequestException apiError) {
            if (apiError.statusCode == 401 || apiError.statusCode == 403) {
                clearSession();
                throw new IllegalStateException("Sesi akun habis. Masuk sekali lagi.", apiError);
            }
            throw new IllegalStateException(cleanMessage(apiError.getMessage(), "Profil belum bisa dibaca."), apiError);
        }
    }

    /**
     * Returns true only when the server replied 2xx, did not flag a missing subscription and
     * issued a token; false means a 2xx reply whose flags say there is no usable license.
     */
    public boolean login(String email, String password) {
        try {
            // device_uid is created and stored here if absent, and is the same value getAuthorized
            // later sends as X-Device-UID.
            JSONObject payload = new JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("device_uid", getOrCreateDeviceUid())
                    .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("platform", "android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("app_version", APP_VERSION);

            JSONObject response = post("auth/login", payload);
            // getJSONObject throws when data is missing, which the catch below turns into an
            // IllegalStateException.
            JSONObject data = response.getJSONObject("data");

            // has_active_license defaults to true, so a reply that omits it passes unless
            // requires_subscription is true; either flag rejects the login and drops any earlier
            // token.
            if (data.optBoolean("requires_subscription", false) || !data.optBoolean("has_active_license", true)) {
                clearSession();
                return false;
            }

            String token = data.optString("token", "").trim();
            if (token.isEmpty()) {
                throw new IllegalStateException("Login berhasil, tapi token belum tersedia.");
            }

            // The current base URL is written back so later calls use the same trimmed value;
            // apply updates the in-memory preferences at once, so token() sees the new token
            // immediately.
            prefs.edit()
                    .putString("token", token)
                    .putString("device_uid", getOrCreateDeviceUid())
                    .putString("api_base_url", baseUrl())
                    .apply();
            return true;
        } catch (JSONException jsonError) {
            throw new IllegalStateException("Jawaban login belum bisa dibaca.", jsonError);
        }
    }

    /**
     * Sends the registration form and discards the reply body; non-2xx replies throw from post
     * with the server's message. No token is stored, so a separate login is still needed.
     */
    public void register(String name, String email, String password, String passwordConfirmation) {
        try {
            JSONObject payload = new JSONObject()
                    .put("name", name)
                    .put("email", email)
                    .put("password", password)
                    .put("password_confirmation", passwordConfirmation);
            post("auth/register", payload);
        } catch (JSONException jsonError) {
            throw new IllegalStateException("Jawaban daftar belum bisa dibaca.", jsonError);
        }
    }

    /**
     * Unauthenticated JSON POST: sends no token or device header, throws IllegalStateException for
     * any non-2xx status, and returns the parsed reply object.
     */
    private JSONObject post(String path, JSONObject payload) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl() + "/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-App-Version", APP_VERSION);
            connection.setDoOutput(true);

            // The body is encoded as UTF-8 and its stream is closed before getResponseCode, which
            // waits for the server's reply.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // From status 400 up the body is on the error stream; getErrorStream can return null,
            // which readBody turns into an empty string.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = readBody(stream);
            // Non-2xx replies use the JSON message field when present, otherwise the fixed
            // fallback.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(extractMessage(raw, "Login belum berhasil."));
            }
            // Unlike getAuthorized, an empty 2xx body is not accepted here and fails as a
            // JSONException.
            return new JSONObject(raw);
        } catch (IOException networkError) {
            throw new IllegalStateException("Koneksi login belum berhasil.", networkError);
        } catch (JSONException jsonError) {
            throw new IllegalStateException("Jawaban login belum bisa dibaca.", jsonError);
        } finally {
            // disconnect runs on every path, including exceptions, once a connection was opened.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Authenticated GET: adds the stored device id and bearer token, and unlike post reports
     * non-2xx replies as ApiRequestException so callers can branch on the status code.
     */
    private JSONObject getAuthorized(String path) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl() + "/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-App-Version", APP_VERSION);
            connection.setRequestProperty("X-Device-UID", getOrCreateDeviceUid());
            connection.setRequestProperty("Authorization", "Bearer " + token());

            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = readBody(stream);
            if (status < 200 || status >= 300) {
                throw new ApiRequestException(status, extractMessage(raw, "Status langganan belum bisa dicek."));
            }
            // An empty or whitespace-only 2xx body becomes an empty object, which the callers' opt
            // lookups turn into fallback values.
            if (raw.trim().isEmpty()) return new JSONObject();
            return new JSONObject(raw);
        } catch (IOException networkError) {
            throw new IllegalStateException("Koneksi cek langganan belum berhasil.", networkError);
        } catch (JSONException jsonError) {
            throw new IllegalStateException("Jawaban cek langganan belum bisa dibaca.", jsonError);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 lines, each followed by a newline, so the result has one
     * trailing newline that JSON parsing ignores; a null stream yields an empty string.
     */
    private String readBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        }
    }

    /**
     * Pulls a user-facing message from a JSON error body; an empty or non-JSON body fails to parse
     * and yields the fallback, as does a blank message field.
     */
    private String extractMessage(String raw, String fallback) {
        try {
            String message = new JSONObject(raw == null ? "" : raw).optString("message", "");
            return message.trim().isEmpty() ? fallback : message;
        } catch (JSONException ignored) {
            return fallback;
        }
    }

    /**
     * Trims a message and substitutes the fallback when it is null or blank.
     */
    private String cleanMessage(String message, String fallback) {
        return message == null || message.trim().isEmpty() ? fallback : message.trim();
    }

    /**
     * A missing key and an explicit JSON null both give the fallback; non-string values are
     * converted to text, so a number 3 becomes '3'.
     */
    private String optText(JSONObject object, String key, String fallback) {
        if (object == null || key == null || object.isNull(key)) return fallback;
        String value = object.optString(key, "");
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Null, missing or blank quota values read as unlimited; anything else, including 0, passes
     * through as text, so 5 becomes '5' and 0 stays '0'.
     */
    private String optQuota(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) return "Tidak dibatasi";
        Object raw = object.opt(key);
        if (raw == null) return "Tidak dibatasi";
        String value = String.valueOf(raw).trim();
        // A value whose text form is the word null in any case is also shown as unlimited.
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) return "Tidak dibatasi";
        return value;
    }

    private void clearSession() {
        prefs.edit().remove("token").apply();
    }

    /**
     * Returns the stored device id, or builds one from ANDROID_ID, or from a random UUID when that
     * is unavailable, and stores it so later calls return the same value. The result always starts
     * with 'android-' and is never empty.
     */
    private String getOrCreateDeviceUid() {
        String saved = prefs.getString("device_uid", "");
        if (saved != null && !saved.trim().isEmpty()) return saved.trim();

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uid = androidId == null || androidId.trim().isEmpty()
                ? "android-" + UUID.randomUUID()
                : "android-" + androidId.trim();
        prefs.edit().putString("device_uid", uid).apply();
        return uid;
    }

    private String baseUrl() {
        String value = prefs.getString("api_base_url", DEFAULT_BASE_URL);
        if (value == null || value.trim().isEmpty()) value = DEFAULT_BASE_URL;
        // Trailing slashes are removed so appending '/' and a path gives one separator; a stored
        // value ending in 'api//' becomes one ending in 'api'.
        return value.trim().replaceAll("/+$", "");
    }

    /**
     * An empty string means no session; whitespace around a stored token is dropped.
     */
    private String token() {
        String saved = prefs.getString("token", "");
        return saved == null ? "" : saved.trim();
    }

    /**
     * Three exclusive outcomes built only through the factories: active, needs login, or needs
     * subscription, the last encoded as neither flag set.
     */
    public static final class LicenseStatus {
        private final boolean active;
        private final boolean needsLogin;
        private final String message;

        private LicenseStatus(boolean active, boolean needsLogin, String message) {
            this.active = active;
            this.needsLogin = needsLogin;
            this.message = message;
        }

        static LicenseStatus active(String message) {
            return new LicenseStatus(true, false, message);
        }

        static LicenseStatus needsLogin(String message) {
            return new LicenseStatus(false, true, message);
        }

        static LicenseStatus needsSubscription(String message) {
            return new LicenseStatus(false, false, message);
        }

        public boolean isActive() {
            return active;
        }

        public boolean needsLogin() {
            return needsLogin;
        }

        public boolean needsSubscription() {
            return !active && !needsLogin;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Either a full set of display strings with available true, or, through unavailable, a message
     * with every field set to '-'.
     */
    public static final class LimitInfo {
        private final boolean available;
        private final String message;
        private final String planName;
        private final String status;
        private final String periodType;
        private final String expiresAt;
        private final String clipsRemaining;
        private final String clipsLimit;
        private final String clipsUsed;
        private final String jobsRemaining;
        private final String subtitleChecksRemaining;
        private final String analysisMinutesRemaining;

        private LimitInfo(
                String planName,
                String status,
                String periodType,
                String expiresAt,
                String clipsRemaining,
                String clipsLimit,
                String clipsUsed,
                String jobsRemaining,
                String subtitleChecksRemaining,
                String analysisMinutesRemaining
        ) {
            this.available = true;
            this.message = "";
            this.planName = planName;
            this.status = status;
            this.periodType = periodType;
            this.expiresAt = expiresAt;
            this.clipsRemaining = clipsRemaining;
            this.clipsLimit = clipsLimit;
            this.clipsUsed = clipsUsed;
            this.jobsRemaining = jobsRemaining;
            this.subtitleChecksRemaining = subtitleChecksRemaining;
            this.analysisMinutesRemaining = analysisMinutesRemaining;
        }

        /**
         * Used only by unavailable; the message explains why no limits can be shown.
         */
        private LimitInfo(String message) {
            this.available = false;
            this.message = message;
            this.planName = "-";
            this.status = "-";
            this.periodType = "-";
            this.expiresAt = "-";
            this.clipsRemaining = "-";
            this.clipsLimit = "-";
            this.clipsUsed = "-";
            this.jobsRemaining = "-";
            this.subtitleChecksRemaining = "-";
            this.analysisMinutesRemaining = "-";
        }

        static LimitInfo unavailable(String message) {
            return new LimitInfo(message);
        }

        public boolean isAvailable() { return available; }
        public String getMessage() { return message; }
        public String getPlanName() { return planName; }
        public String getStatus() { return status; }
        public String getPeriodType() { return periodType; }
        public String getExpiresAt() { return expiresAt; }
        public String getClipsRemaining() { return clipsRemaining; }
        public String getClipsLimit() { return clipsLimit; }
        public String getClipsUsed() { return clipsUsed; }
        public String getJobsRemaining() { return jobsRemaining; }
        public String getSubtitleChecksRemaining() { return subtitleChecksRemaining; }
        public String getAnalysisMinutesRemaining() { return analysisMinutesRemaining; }
    }

    /**
     * Display-ready profile strings; getProfileInfo has already trimmed each one or replaced it
     * with a fallback.
     */
    public static final class ProfileInfo {
        private final String name;
        private final String email;
        private final String phone;
        private final String planName;
        private final String licenseStatus;
        private final String expiresAt;

        ProfileInfo(String name, String email, String phone, String planName, String licenseStatus, String expiresAt) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.planName = planName;
            this.licenseStatus = licenseStatus;
            this.expiresAt = expiresAt;
        }

        public String getName() { return name; }
        public String getEmail() { return email; }
        public String getPhone() { return phone; }
        public String getPlanName() { return planName; }
        public String getLicenseStatus() { return licenseStatus; }
        public String getExpiresAt() { return expiresAt; }
    }

    /**
     * Thrown only by getAuthorized for non-2xx replies; statusCode lets the readers tell an
     * expired session (401, 403) and a missing subscription (422) from other failures.
     */
    private static final class ApiRequestException extends RuntimeException {
        final int statusCode;

        ApiRequestException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
