/*
 * Holds one pairing of origin, certificate fingerprint, token and expiry taken from a QR code, and
 * posts JSON requests to that origin over HTTPS on a Wi-Fi network. pair validates and stores the
 * fields, call snapshots them under the lock and then does network I/O outside it, and cancel can
 * disconnect the in-flight connection from another thread. The server is accepted only when it
 * presents a single self-signed certificate whose SHA-256 digest matches the paired fingerprint.
 */
package com.vellebex.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/** Private LAN client for one QR-paired station; TLS trust is anchored on the certificate's SHA-256 fingerprint from the QR. */
final class TrainingLink {
    private final Context context;
    /**
     * Empty strings mean unpaired; clear restores them.
     */
    private String origin = "", pin = "", token = "";
    /**
     * Epoch milliseconds after which paired reports false.
     */
    private long expiry;
    /**
     * Connection of the call in progress, volatile so cancel on another thread sees it.
     */
    private volatile HttpsURLConnection active;

    TrainingLink(Context context) { this.context = context; }

    static boolean privateIp(String h) {
        if (h == null || !h.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] o = h.split("\\.");
        for (String s : o) if (Integer.parseInt(s) > 255 || !Integer.toString(Integer.parseInt(s)).equals(s)) return false;
        int a = Integer.parseInt(o[0]), b = Integer.parseInt(o[1]);
        return a == 10 || a == 192 && b == 168 || a == 172 && b >= 16 && b <= 31;
    }

    synchronized void pair(String qr) throws Exception {
        if (qr == null || qr.length() > 2048 || !qr.startsWith("vellebex-training-link://v1/")) throw new IOException("Akaryakıt uygulamasındaki tanıtım bağlantı QR’ını okutun.");
        // The text after the 28-character prefix is base64url-encoded JSON.
        JSONObject q = new JSONObject(new String(Base64.getUrlDecoder().decode(qr.substring(28)), StandardCharsets.UTF_8));
        if (q.length() != 5 || q.getInt("v") != 1) throw new IOException("Tanıtım QR biçimi desteklenmiyor.");
        URI u = new URI(q.getString("origin")); String p = q.getString("pin"), t = q.getString("token"); long e = q.getLong("expiresAt"), now = System.currentTimeMillis();
        if (!"https".equals(u.getScheme()) || !privateIp(u.getHost()) || u.getPort() < 1 || u.getPort() > 65535 || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || !"".equals(u.getRawPath()) || !p.matches("[a-f0-9]{64}") || !t.matches("[a-f0-9]{64}") || e <= now || e > now + 3660000L) throw new IOException("Geçerli, süreli yerel tanıtım QR’ı gerekli.");
        // Any running call is disconnected before the fields are replaced.
        cancel(); origin = u.toASCIIString(); pin = p; token = t; expiry = e;
    }
    synchronized boolean paired() { return !token.isEmpty() && System.currentTimeMillis() < expiry; }
    void cancel() { HttpsURLConnection c = active; if (c != null) c.disconnect(); }
    synchronized void clear() { cancel(); token = pin = origin = ""; expiry = 0; }

    JSONObject call(JSONObject request) throws Exception {
        final String callOrigin, expected, callToken;
        // Fields are copied under the lock so a concurrent pair or clear cannot mix values
        // mid-request, while the unlocked I/O below leaves clear free to run.
        synchronized (this) {
            if (!paired()) throw new IOException("Tanıtım bağlantısı yok veya süresi doldu. Bağlantı QR’ını okutun.");
            callOrigin = origin; expected = pin; callToken = token;
        }
        String action = request.optString("action");
        if (!Arrays.asList("view", "request", "scan", "cancel").contains(action)) throw new IOException("Tanıtım işlemi desteklenmiyor.");
        // The serialized body is capped at 2048 UTF-8 bytes.
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8); if (body.length > 2048) throw new IOException("İstek çok büyük.");
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException("Server only"); }
            // Any failure, including an unavailable digest, is rethrown as one
            // CertificateException; the comparison uses MessageDigest.isEqual over lowercase hex
            // of the DER encoding.
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                try {
                    if (chain == null || chain.length != 1) throw new CertificateException("Certificate chain");
                    chain[0].checkValidity(); chain[0].verify(chain[0].getPublicKey());
                    StringBuilder observed = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())) observed.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    if (!MessageDigest.isEqual(observed.toString().getBytes(StandardCharsets.US_ASCII), expected.getBytes(StandardCharsets.US_ASCII))) throw new CertificateException("QR certificate mismatch");
                } catch (Exception e) { throw new CertificateException("Tanıtım sertifikası doğrulanamadı. Yeni QR okutun.", e); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(null, new TrustManager[]{trust}, new SecureRandom());
        URL url = new URL(callOrigin + "/training-phone");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network with Wi-Fi transport is chosen, so the connection is bound to it
        // rather than mobile data.
        Network wifi = null; for (Network n : cm.getAllNetworks()) { NetworkCapabilities c = cm.getNetworkCapabilities(n); if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { wifi = n; break; } }
        if (wifi == null) throw new IOException("Telefonu istasyonla aynı Wi-Fi ağına bağlayın.");
        // Published before setup so cancel can disconnect it at any point; the finally disconnects
        // it and clears active only if it still holds this connection.
        HttpsURLConnection c = (HttpsURLConnection) wifi.openConnection(url); active = c;
        try {
            // The verifier only checks that the host equals the paired IP; the session is not
            // consulted, because identity comes from the fingerprint check.
            c.setSSLSocketFactory(ssl.getSocketFactory()); c.setHostnameVerifier((h, s) -> url.getHost().equals(h));
            // Redirects are off and both timeouts are 4 seconds.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(4000); c.setReadTimeout(4000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("X-Demo-Phone", callToken);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
            int code = c.getResponseCode(); if (code >= 300 && code < 400) throw new IOException("Yönlendirme reddedildi.");
            // For 4xx and 5xx the error stream is read so the server's message can be shown.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in == null) throw new IOException("Tanıtım yanıtı alınamadı.");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[2048];
                // Reads in 2 KiB chunks and fails once the total would pass 32 KiB.
                for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > 32768) throw new IOException("Yanıt çok büyük."); out.write(b, 0, n); }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                if (code != 200) throw new IOException(json.optString("error", "Tanıtım isteği reddedildi."));
                // Success also requires simulation true and hardwareConnected explicitly false; a
                // missing hardwareConnected counts as true and is refused.
                if (!json.optBoolean("simulation") || json.optBoolean("hardwareConnected", true)) throw new IOException("Tanıtım kaynağı doğrulanamadı.");
                return json;
            }
        } finally { c.disconnect(); if (active == c) active = null; }
    }
}
