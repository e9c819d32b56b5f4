/*
 * Drives the driver screen end to end under Robolectric: each test posts a bridge call by name
 * with JSON through Phone, scans QR text, and checks both the reply and the desktop's records
 * through Phone.desktop. Replies are arrays whose slot 1 holds the result, slot 2 the error and
 * slot 3, when present, details such as an HTTP status; result and error unpack them. Pairing is
 * kept in the "bond" shared preferences, which some tests edit directly to set up a case.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PackageShadow;
import standin.Tls;

/** One test a job of the driver screen, through DriverActivity's bridge against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    /**
     * A new Phone is started before each test, logging to System.out.
     */
    private Phone phone;

    @Before public void startPhone() throws Exception {
        phone = new Phone(System.out).start();
    }

    private void pair(String qr) throws Exception {
        phone.pair();
        phone.scan(qr);
        // Pairing counts as finished once the page is told to run window.loadDrivers().
        phone.awaitScript("window.loadDrivers()");
    }

    private static JSONObject result(JSONArray reply) throws Exception {
        // Puts the error text in the failure message, so a broken call shows why it failed.
        assertTrue("error: " + reply.opt(2), reply.isNull(2));
        return reply.getJSONObject(1);
    }

    private static String error(JSONArray reply) throws Exception { return reply.getString(2); }

    private void login() throws Exception {
        pair(Phone.desktop.pairingJson());
        // The PIN comes from the desktop's own record for driver d1.
        result(phone.post("dtLogin", new JSONObject().put("driverId", "d1").put("driverPin", Phone.desktop.pin("d1")).toString()));
    }

    /** Waits until the desktop has the given number of open sessions (logouts run on the worker). */
    private static void awaitSessions(int count) throws Exception {
        // Polls for about five seconds (500 tries of 10 ms), idling the main looper each time so
        // posted callbacks run.
        for (int tries = 0; tries < 500 && Phone.desktop.sessions() != count; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, Phone.desktop.sessions());
    }

    @Test public void pairsByTheJsonQrAndByTheLinkQrAndReportsState() throws Exception {
        assertFalse(result(phone.post("state", "{}")).getBoolean("paired"));
        pair(Phone.desktop.pairingJson());
        assertTrue(result(phone.post("state", "{}")).getBoolean("paired"));
        // Clearing bond leaves the phone unpaired again, so the link-form QR is checked from
        // scratch.
        RuntimeEnvironment.getApplication().getSharedPreferences("bond", Context.MODE_PRIVATE).edit().clear().commit();
        pair(Phone.desktop.pairingUrl());
        JSONObject state = result(phone.post("state", "{}"));
        assertTrue(state.getBoolean("paired"));
        // The state reply also carries the app version, expected here to be 1.0.
        assertEquals("1.0", state.getString("version"));
    }

    @Test public void wrongQrsAreRefusedWithoutPairing() throws Exception {
        phone.pair();
        // Three refusals follow: a training-link QR, a pairing QR for the station role instead of
        // the driver role, and a driver QR whose secret is replaced with Tls.hex(32); none may
        // leave the phone paired.
        phone.scan("vellebex-training-link://v1/e30");
        assertEquals("Ortak şoför telefonu eşleştirme QR’ı gerekli.", error(phone.awaitReply(0)));
        phone.pair();
        phone.scan(Phone.desktop.pairingJson().replace("\"driver\"", "\"station\""));
        assertEquals("Ana OBLAFEN’ten Ortak şoför telefonu eşleştirmesi oluşturun.", error(phone.awaitReply(0)));
        phone.pair();
        phone.scan(Phone.desktop.pairingJson().replace(Phone.desktop.secret, Tls.hex(32)));
        assertEquals("Eşleştirme kodu geçersiz.", error(phone.awaitReply(0)));
        assertFalse(result(phone.post("state", "{}")).getBoolean("paired"));
    }

    @Test public void listsDriversAndFindsTheDesktopAgainWhenItsAddressWentStale() throws Exception {
        pair(Phone.desktop.pairingJson());
        JSONObject list = result(phone.post("dtDrivers", "{}"));
        assertEquals("Ahmet Yılmaz", list.getJSONArray("drivers").getJSONObject(0).getString("name"));
        // Same subnet, host .250: both the stored ip and the identity now point at an address
        // where no desktop answers.
        String stale = Tls.lanAddress().replaceFirst("\\.[0-9]+$", ".250");
        android.content.SharedPreferences bond = RuntimeEnvironment.getApplication().getSharedPreferences("bond", Context.MODE_PRIVATE);
        bond.edit().putString("ip", stale).putString("identity", bond.getString("identity", "").replace(Tls.lanAddress(), stale)).commit();
        // The list still arrives, and the address that answered is written back over the stale
        // one.
        assertEquals(2, result(phone.post("dtDrivers", "{}")).getJSONArray("drivers").length());
        assertEquals(Tls.lanAddress(), bond.getString("ip", ""));
    }

    @Test public void setsAPinWithTheSetupCodeAndAsksForANewCode() throws Exception {
        pair(Phone.desktop.pairingJson());
        String wrong = new JSONObject().put("driverId", "d2").put("setupCode", "x").put("newPin", "2468").toString();
        assertEquals("Kurulum kodu geçersiz.", error(phone.post("pinSetup", wrong)));
        // A correct setup code sets the PIN; afterwards the code is gone and a reset request
        // issues a fresh six-digit one.
        String setup = new JSONObject().put("driverId", "d2").put("setupCode", Phone.desktop.setupCode("d2")).put("newPin", "2468").toString();
        assertTrue(result(phone.post("pinSetup", setup)).getBoolean("pinSet"));
        assertTrue(result(phone.post("dtLogin", "{\"driverId\":\"d2\",\"driverPin\":\"2468\"}")).has("expiresAt"));
        assertNull(Phone.desktop.setupCode("d2"));
        assertTrue(result(phone.post("pinResetRequest", "{\"driverId\":\"d2\"}")).getBoolean("requested"));
        assertTrue(Phone.desktop.setupCode("d2").matches("[0-9]{6}"));
    }

    @Test public void loginHoldsTheSessionUntilItsDeadline() throws Exception {
        pair(Phone.desktop.pairingJson());
        assertEquals("PIN hatalı.", error(phone.post("dtLogin", "{\"driverId\":\"d1\",\"driverPin\":\"0\"}")));
        JSONObject login = result(phone.post("dtLogin", new JSONObject().put("driverId", "d1").put("driverPin", Phone.desktop.pin("d1")).toString()));
        // The session token stays on the phone side; the page gets only the driver and the
        // deadline fields.
        assertFalse(login.has("sessionToken"));
        assertEquals("Ahmet Yılmaz", login.getJSONObject("driver").getString("name"));
        assertTrue(result(phone.post("guestRequest", "{\"plate\":\"34 ABC 12\"}")).getBoolean("requested"));
        // Advances the main looper by the session length on the desktop's clock, expiresAt minus
        // serverTime, so the phone-side deadline passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(login.getLong("expiresAt") - login.getLong("serverTime")));
        JSONArray expired = phone.post("dtPrepare", "{}");
        assertEquals("Şoför oturumu kapandı. Yeniden giriş yapın.", error(expired));
        // The 401 sits in the details object at slot 3.
        assertEquals(401, expired.getJSONObject(3).getInt("status"));
    }

    @Test public void showsTheDriverQrUntilTheStationReadsIt() throws Exception {
        login();
        JSONObject prepared = result(phone.post("dtPrepare", "{}"));
        // The page gets a PNG data URL but never the raw QR payload.
        assertFalse(prepared.has("qrPayload"));
        assertTrue(prepared.getString("qrImage").startsWith("data:image/png;base64,"));
        String status = new JSONObject().put("requestId", prepared.getString("requestId")).toString();
        assertFalse(result(phone.post("dtStatus", status)).getBoolean("completed"));
        // The status stays incomplete until the station reads the shown QR; after completion the
        // session is over, so the next status check is refused.
        assertTrue(phone.stationReadsShownQr());
        assertTrue(result(phone.post("dtStatus", status)).getBoolean("completed"));
        assertEquals("Şoför oturumu kapandı. Yeniden giriş yapın.", error(phone.post("dtStatus", status)));
    }

    @Test public void readsTheStationQrAndCompletes() throws Exception {
        login();
        String requestId = result(phone.post("dtStationPrepare", "{}")).getString("requestId");
        // scanStation answers later: the immediate reply is null and the scan result is read from
        // awaitReply(phone.lastId).
        assertNull(phone.post("scanStation", "{}"));
        // A driver link with a Tls.hex(32) body is not the station QR and is refused.
        phone.scan("vellebex://driver/v1/" + Tls.hex(32));
        assertEquals("Bilgisayardaki istasyon QR kodunu okutun.", error(phone.awaitReply(phone.lastId)));
        phone.post("scanStation", "{}");
        phone.scan(Phone.desktop.stationQr);
        String payload = result(phone.awaitReply(phone.lastId)).getString("qrPayload");
        JSONObject done = result(phone.post("dtStationScan", new JSONObject().put("requestId", requestId).put("qrPayload", payload).toString()));
        assertTrue(done.getBoolean("completed"));
        // Completing the station scan ends the session too, so a later guest request is refused.
        assertEquals("Şoför oturumu kapandı. Yeniden giriş yapın.", error(phone.post("guestRequest", "{\"plate\":\"34 ABC 12\"}")));
    }

    @Test public void logoutCancelAndPauseEndTheSessionOnTheDesktop() throws Exception {
        login();
        int open = Phone.desktop.sessions();
        assertTrue(result(phone.post("dtLogout", "{}")).getBoolean("loggedOut"));
        // dtLogout's effect shows as soon as it replies, while cancel and pause need
        // awaitSessions.
        assertEquals(open - 1, Phone.desktop.sessions());
        login();
        phone.cancel();
        awaitSessions(open - 1);
        login();
        phone.pause();
        // Pausing also tells the page to suspend the driver screen.
        assertTrue(phone.scripts.contains("window.suspendDriver()"));
        awaitSessions(open - 1);
        phone.resume();
        // After resume the session is gone, so the next call gets 401.
        assertEquals(401, phone.post("dtPrepare", "{}").getJSONObject(3).getInt("status"));
    }

    @Test public void guardCheckReportsTheConnection() throws Exception {
        JSONObject offline = result(phone.post("guardCheck", "{}"));
        assertFalse(offline.getBoolean("connected"));
        // Before pairing, guardCheck still succeeds as a call but reports not connected, with a
        // reason.
        assertEquals("Önce bilgisayarla QR eşleştirmesi yapın.", offline.getString("reason"));
        pair(Phone.desktop.pairingJson());
        JSONObject guard = result(phone.post("guardCheck", "{}"));
        assertTrue(guard.getBoolean("connected") && guard.getBoolean("compatible") && guard.getBoolean("cameraPermission"));
    }

    @Test public void downloadsTheSignedUpdateAndHandsItToTheInstaller() throws Exception {
        pair(Phone.desktop.pairingJson());
        assertTrue(result(phone.post("downloadUpdate", "{}")).getBoolean("ready"));
        assertTrue(result(phone.post("installUpdate", "{}")).getBoolean("installRequested"));
        // The first install request leads, after phone.dialog(1), to the unknown-sources settings
        // screen; once installs are allowed, the second yields an ACTION_VIEW intent on
        // UpdateProvider's URI.
        phone.dialog(1);
        phone.awaitIntent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        phone.allowInstalls();
        assertTrue(result(phone.post("installUpdate", "{}")).getBoolean("installRequested"));
        Intent install = phone.awaitIntent(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("content://com.vellebex.reader.updates/terminal.apk"), install.getData());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            // Reading through the content resolver must give exactly the bytes of the downloaded
            // file.
            assertArrayEquals(Files.readAllBytes(Phone.update.file.toPath()), in.readAllBytes());
        }
    }

    @Test public void refusesAnUpdateSignedByAnotherKey() throws Exception {
        // Set before pairing, so the installed app reports a different signing certificate and the
        // update download is refused.
        PackageShadow.installSigner(RuntimeEnvironment.getApplication(), new Tls("another key").certificate);
        pair(Phone.desktop.pairingJson());
        JSONArray reply = phone.post("downloadUpdate", "{}");
        assertEquals("Güncellemenin kimliği, imzası veya sürümü uyuşmuyor.", error(reply));
    }
}
