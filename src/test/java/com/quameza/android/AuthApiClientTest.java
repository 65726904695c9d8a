/*
 * Robolectric tests run AuthApiClient's registration, login, license status, limit and profile
 * calls against StandInFixture's server. Each test steers the client by editing the shared
 * preferences that hold "token" and "api_base_url", then checks either returned values or the
 * message StandInFixture.failure captures from a thrown call. One test starts its own server whose
 * status and body can change between requests, to cover other status codes and the parsing of a
 * 200 answer.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quameza.android.auth.AuthApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthApiClientTest {
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    private AuthApiClient client;

    @Before
    public void start() throws Exception {
        // A fresh client per test, built on the Robolectric application context.
        client = new AuthApiClient(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerAndLoginShowTheServersMessagesAndARefusedLoginKeepsNoToken() {
        client.register("Budi", "budi@example.com", "rahasia1", "rahasia1");
        // The second registration reuses the email, so the server's duplicate message is expected.
        assertEquals("Email sudah terdaftar.", StandInFixture.failure(() -> client.register("Budi", "budi@example.com", "x", "x")));
        assertEquals("Konfirmasi password tidak sama.", StandInFixture.failure(() -> client.register("Ani", "ani@example.com", "a", "b")));
        assertEquals("Email atau password salah.", StandInFixture.failure(() -> client.login("budi@example.com", "salah")));

        // A preset old token proves that a refused login removes an existing token, not merely
        // that none was written.
        StandInFixture.prefs().edit().putString("token", "lama").commit();
        // The password is right, but the account has no active subscription, so login returns
        // false.
        assertFalse(client.login("budi@example.com", "rahasia1"));
        assertFalse(StandInFixture.prefs().contains("token"));
        assertFalse(client.hasSession());
    }

    @Test
    public void licenceStatusBranchesOnSessionAnd401And422() {
        // With no token, the client answers needsLogin.
        AuthApiClient.LicenseStatus status = client.checkLicenseStatus();
        assertTrue(status.needsLogin());
        assertEquals("Masuk dulu untuk melanjutkan.", status.getMessage());

        // After signIn there is a session but no active subscription: license and limit report
        // that, while the profile can still be read.
        standIn.signIn();
        status = client.checkLicenseStatus();
        assertTrue(status.needsSubscription());
        assertEquals("Langganan kamu belum aktif.", status.getMessage());
        assertFalse(client.getLimitInfo().isAvailable());
        assertEquals("Langganan kamu belum aktif.", client.getLimitInfo().getMessage());
        assertEquals("Budi", client.getProfileInfo().getName());

        // This token is rejected by the server; the check answers needsLogin and removes it from
        // the preferences.
        StandInFixture.prefs().edit().putString("token", "kedaluwarsa").commit();
        status = client.checkLicenseStatus();
        assertTrue(status.needsLogin());
        assertEquals("Sesi tidak valid. Silakan masuk lagi.", status.getMessage());
        assertFalse(StandInFixture.prefs().contains("token"));
    }

    @Test
    public void limitAndProfileThrowOnAnExpiredSessionAndClearIt() {
        StandInFixture.prefs().edit().putString("token", "kedaluwarsa").commit();
        // Unlike checkLicenseStatus, getLimitInfo throws on an expired session and also clears it,
        // so the next profile call reports that login is needed.
        assertEquals("Sesi akun habis. Masuk sekali lagi.", StandInFixture.failure(client::getLimitInfo));
        assertFalse(client.hasSession());
        assertEquals("Masuk dulu untuk melihat profil.", StandInFixture.failure(client::getProfileInfo));

        // The token is set again to see getProfileInfo's own expired-session message.
        StandInFixture.prefs().edit().putString("token", "kedaluwarsa").commit();
        assertEquals("Sesi akun habis. Masuk sekali lagi.", StandInFixture.failure(client::getProfileInfo));
    }

    @Test
    public void otherStatusesThrowAndAnyTwoHundredReadsPlanAndQuota() throws Exception {
        // A mutable pair the handler reads on each request, so the test can switch status and body
        // without restarting the server.
        String[] answer = {"500", "{\"message\":\"Server sibuk.\"}"};
        HttpServer own = StandInFixture.serve(exchange -> StandInFixture.reply(exchange, Integer.parseInt(answer[0]), answer[1]));
        try {
            StandInFixture.prefs().edit().putString("api_base_url", StandInFixture.url(own) + "/api/")
                    .putString("token", "t").commit();
            assertEquals("Server sibuk.", StandInFixture.failure(client::checkLicenseStatus));

            answer[0] = "200";
            // The plan name has spaces to trim, clips_limit is JSON null and jobs_remaining is the
            // string "null", both shown as "Tidak dibatasi"; 2.5 stays "2.5", and the absent
            // expiry gets the no-end-date text.
            answer[1] = "{\"data\":{\"license\":{\"status\":\"active\",\"plan\":{\"name\":\" Pro \"}},"
                    + "\"quota\":{\"clips_remaining\":5,\"clips_limit\":null,\"jobs_remaining\":\"null\",\"analysis_minutes_remaining\":2.5}}}";
            assertEquals("Langganan aktif: Pro.", client.checkLicenseStatus().getMessage());
            AuthApiClient.LimitInfo limit = client.getLimitInfo();
            assertEquals("5", limit.getClipsRemaining());
            assertEquals("Tidak dibatasi", limit.getClipsLimit());
            assertEquals("Tidak dibatasi", limit.getJobsRemaining());
            assertEquals("2.5", limit.getAnalysisMinutesRemaining());
            assertEquals("Tidak ada tanggal berakhir", limit.getExpiresAt());
        } finally {
            own.stop(0);
        }
    }
}
