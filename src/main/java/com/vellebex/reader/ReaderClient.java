/*
 * Connects this phone to a paired desktop over HTTPS whose server certificate must match a SHA-256
 * pin taken from a scanned pairing JSON. pair checks that JSON, posts its secret to /pair on each
 * candidate address, and stores the identity, an encrypted token, the device id and the address
 * that answered in the "bond" preferences. Later terminalRequest calls go through
 * connectedRequest, which needs that stored bond and hands candidate addresses, a request callback
 * and a UDP broadcast discovery callback to EndpointPolicy.connect. downloadUpdate fetches an APK
 * over the same pinned connection, and verifyUpdate checks it before it is kept. pair,
 * connectedRequest and downloadUpdate each publish their NetworkDeadline in activeDeadline so
 * cancelActiveRequest can reach it.
 */
package com.vellebex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderClient {
    /**
     * Private "bond" preferences: identity JSON, protectedToken (or a legacy plain token),
     * deviceId and the last address that answered under "ip".
     */
    final SharedPreferences prefs;
    final SharedDriverLogin driverLogin = new SharedDriverLogin();
    /**
     * Set only through message(), which only a successful pair calls.
     */
    String resultMessage = "";
    private final Context app;
    private JSONObject context;
    /**
     * Volatile so a cancel issued from another thread sees the deadline the running request
     * stored; it is reset to null in each finally.
     */
    private volatile NetworkDeadline activeDeadline;

    ReaderClient(Context c) {
        app = c.getApplicationContext();
        prefs = app.getSharedPreferences("bond", Context.MODE_PRIVATE);
    }


    void cancelActiveRequest() {
        // Copies the field once so a concurrent reset to null between the test and cancel() cannot
        // cause a NullPointerException.
        NetworkDeadline deadline = activeDeadline;
        if (deadline != null) deadline.cancel();
    }

    boolean hasToken() { return prefs.contains("protectedToken") || prefs.contains("token"); }
    /**
     * Prefers the encrypted token. A legacy plain token is encrypted, stored and removed in one
     * synchronous commit before being returned; if that commit fails the call throws instead of
     * using the token.
     */
    private String readToken() throws Exception {
        if (prefs.contains("protectedToken")) return TokenStore.decrypt(prefs.getString("protectedToken", ""));
        String legacy = prefs.getString("token", null);
        if (legacy == null) throw new IOException("Bilgisayardan QR ile yeniden eşleştirin.");
        String protectedToken = TokenStore.encrypt(legacy);
        if (!prefs.edit().putString("protectedToken", protectedToken).remove("token").commit()) {
            throw new IOException("Güvenli telefon kaydı oluşturulamadı.");
        }
        return legacy;
    }
    private void message(String value) {
        resultMessage = value;
    }

    /**
     * Order matters: SocketTimeoutException, ConnectException, NoRouteToHostException and
     * SSLException are all IOExceptions, so they must be tested before the generic IOException
     * branch. ServerReply reaches that branch and shows the server's own message.
     */
    static String explain(Exception e) {
        if (e instanceof DeadlineHttp.UncertainResult) return e.getMessage();
        if (e instanceof NetworkDeadline.Expired)
            return "İsteğin toplam yanıt süresi doldu. Bağlantıyı kontrol edin.";
        if (e instanceof NetworkDeadline.Cancelled)
            return "Telefon isteği iptal edildi. Yeniden giriş yapın.";
        if (e instanceof JSONException)
            return "QR içeriği geçersiz. Ana OBLAFEN’teki Şoför Terminali Yönetimi ekranının eşleştirme QR kodunu okutun.";
        if (e instanceof SocketTimeoutException || e instanceof ConnectException || e instanceof NoRouteToHostException)
            return "Bilgisayara ulaşılamadı. Vellebex açık olmalı. Aynı Wi-Fi dışında Tailscale bağlantısını kontrol edin.";
        if (e instanceof SSLException)
            return "Bilgisayarın sertifikası doğrulanamadı. Bilgisayardan yeni QR oluşturun.";
        if (e instanceof IOException) return e.getMessage() == null
                ? "Bağlantı kurulamadı. Yeniden deneyin." : e.getMessage();
        return "İşlem tamamlanamadı. Uygulamayı yeniden açıp tekrar deneyin.";
    }

    /**
     * Returns the first network whose capabilities EndpointPolicy.acceptsNetwork approves for the
     * requested kind; networks with null capabilities are skipped. The thrown message depends on
     * whether a remote or local network was wanted.
     */
    private Network network(boolean remote) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network candidate : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
            if (caps == null) continue;
            if (EndpointPolicy.acceptsNetwork(remote, caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) return candidate;
        }
        throw new IOException(remote
                ? "Uzak bağlantı için Tailscale'i açıp bilgisayarınızın özel ağına bağlanın."
                : "Yerel bağlantı için bilgisayarla aynı Wi-Fi ağına bağlanın. Dışarıdaysanız Tailscale'i açın.");
    }

    /**
     * Same local lookup as network(false); discover binds its socket to this network.
     */
    @SuppressWarnings("deprecation") private Network wifi() throws IOException {
        return network(false);
    }

    /**
     * Turns the network lookup into a yes/no by swallowing its IOException.
     */
    private boolean available(boolean remote) {
        try {
            network(remote);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Takes at most the first eight entries of "ips"; a non-string entry becomes its string form
     * and a missing one an empty string. The last address that answered is passed along with both
     * network availabilities.
     */
    private List<String> endpoints(JSONObject desktop) {
        List<String> addresses = new ArrayList<>();
        JSONArray array = desktop.optJSONArray("ips");
        if (array != null) for (int index = 0; index < Math.min(array.length(), 8); index++) {
            addresses.add(array.optString(index));
        }
        return EndpointPolicy.candidates(prefs.getString("ip", ""), addresses, available(false), available(true));
    }
    /**
     * Same eight-entry limit as endpoints, but an empty string replaces the stored ip, so an
     * earlier bond's address is not passed in while pairing.
     */
    private List<String> pairEndpoints(JSONObject desktop) {
        List<String> addresses = new ArrayList<>();
        JSONArray array = desktop.optJSONArray("ips");
        if (array != null) for (int i = 0; i < Math.min(array.length(), 8); i++) addresses.add(array.optString(i));
        return EndpointPolicy.candidates("", addresses, available(false), available(true));
    }

    /**
     * Builds the error shown when no address answered. Unlike endpoints it scans every "ips"
     * entry. Example: Wi-Fi up, no remote network, and a remote address present gives the "not
     * found on the local network" message.
     */
    private IOException unavailable(JSONObject desktop) {
        JSONArray array = desktop.optJSONArray("ips");
        boolean hasRemoteAddress = false;
        if (array != null) for (int index = 0; index < array.length(); index++) {
            hasRemoteAddress |= EndpointPolicy.remote(array.optString(index));
        }
        if (!available(false) && !available(true)) {
            return new IOException("Bağlantı yok. Aynı Wi-Fi ağına bağlanın veya Tailscale'i açın.");
        }
        if (!hasRemoteAddress) {
            return new IOException("Bilgisayara ulaşılamadı. Uzak adres eşleştirmede kayıtlı değil; bilgisayarda Tailscale açıkken bir kez QR ile eşleştirin.");
        }
        return new IOException(available(true)
                ? "Bilgisayara ulaşılamadı. Vellebex açık olmalı; Tailscale'de bilgisayarın çevrimiçi ve uzak terminal bağlantısının hazır olduğunu kontrol edin."
                : "Bilgisayar yerel ağda bulunamadı. Farklı Wi-Fi veya mobil internet için Tailscale'i açın.");
    }

    /**
     * Broadcasts a JSON search with kind, desktopId and a fresh nonce to UDP port 4791 on targets
     * derived from the Wi-Fi link addresses. It runs up to three rounds and listens about 1.5 s
     * after each, returning the sender of the first reply DiscoveryPolicy.accepts.
     */
    private String discover(JSONObject desktop, NetworkDeadline deadline) throws Exception {
        deadline.check();
        // 32 hex characters; the reply must echo this value, which ties it to this search.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject search = new JSONObject().put("kind", "vellebex-reader-v1")
            .put("desktopId", desktop.getString("desktopId")).put("nonce", nonce);
        Network wifi = wifi();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> localRoutes = new ArrayList<>();
        LinkProperties links = cm.getLinkProperties(wifi);
        if (links != null) for (LinkAddress address : links.getLinkAddresses()) {
            localRoutes.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
        }
        List<String> targets = DiscoveryPolicy.targets(localRoutes);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("vellebex-discovery");
        // Not reference counted, so the single release in finally fully undoes the acquire.
        lock.setReferenceCounted(false);
        lock.acquire();
        try {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Gives the deadline a way to close the socket. A closed socket makes a blocked
                // receive throw, and the outer catch then runs deadline.check().
                deadline.bind(socket::close);
                // Sends and receives go through the Wi-Fi network even when another network is the
                // default.
                wifi.bindSocket(socket);
                socket.setBroadcast(true);
                byte[] payload = search.toString().getBytes(StandardCharsets.UTF_8);
                for (int attempt = 0; attempt < 3; attempt++) {
                    deadline.check();
                    boolean sent = false;
                    IOException failure = null;
                    // One successful send is enough for the round. Only when every target fails is
                    // the last error thrown.
                    for (String target : targets) {
                        try {
                            socket.send(new DatagramPacket(
                                payload, payload.length, InetAddress.getByName(target), 4791));
                            sent = true;
                        } catch (IOException error) {
                            failure = error;
                        }
                    }
                    if (!sent) throw failure == null
                        ? new IOException("Yerel arama gönderilemedi.") : failure;
                    // The window end is fixed once per round, so replies that are rejected do not
                    // extend listening past 1.5 s.
                    long end = SystemClock.elapsedRealtime() + 1_500L;
                    for (int read = DiscoveryPolicy.remaining(end, SystemClock.elapsedRealtime());
                         read > 0;
                         read = DiscoveryPolicy.remaining(end, SystemClock.elapsedRealtime())) {
                        socket.setSoTimeout(deadline.timeout(read));
                        // A fresh 1024-byte buffer per packet; a longer datagram is cut short and
                        // usually fails JSON parsing, which is ignored.
                        byte[] bytes = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                        try {
                            socket.receive(packet);
                            deadline.check();
                            JSONObject response =
                                new JSONObject(new String(bytes, 0, packet.getLength(), StandardCharsets.UTF_8));
                            String sender = packet.getAddress().getHostAddress();
                            // desktopId, nonce, advertised port, source port and sender address
                            // must all satisfy DiscoveryPolicy before the sender is trusted as the
                            // host.
                            if (DiscoveryPolicy.accepts(desktop.getString("desktopId"), nonce,
                                    response.optString("desktopId"), response.optString("nonce"),
                                    response.optInt("port"), packet.getPort(), sender)) return sender;
                        } catch (SocketTimeoutException finished) {
                            // A receive timeout ends this round's listening and moves on to the
                            // next broadcast.
                            break;
                        } catch (JSONException ignored) {
                            // Bozuk bir UDP paketi beklemeyi bölmesin.
                        }
                    }
                }
            } catch (IOException error) {
                // The deadline is checked before rethrowing, so its own exception takes precedence
                // when it caused the failure.
                deadline.check();
                throw error;
            }
        } finally {
            lock.release();
        }
        deadline.check();
        // Reached after three rounds with no accepted reply.
        throw new IOException("Bilgisayar bulunamadı. Vellebex açık mı ve iki cihaz aynı Wi-Fi ağında mı kontrol edin.");
    }

    private String fingerprint(X509Certificate cert) throws Exception {
        // SHA-256 over the DER certificate, written as 64 lowercase hex characters, the same
        // format the pin regex requires.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private HttpsURLConnection openPinned(JSONObject desktop, String host, String path, String token)
            throws Exception {
        String pin = desktop.getString("fingerprint");
        // The pin must already be 64 lowercase hex characters, or no certificate could ever match
        // it.
        if (!pin.matches("[a-f0-9]{64}")) throw new IOException("Eşleştirme sertifikası geçersiz.");
        // Client certificates are always refused. For the server, only the leaf is checked: it
        // must be within its validity period and hash to the pin. Any failure, including an empty
        // chain, becomes a single CertificateException.
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certificates, String type)
                    throws CertificateException { throw new CertificateException(); }
            public void checkServerTrusted(X509Certificate[] certificates, String type)
                    throws CertificateException {
                try {
                    if (certificates.length < 1) throw new Exception();
                    certificates[0].checkValidity();
                    if (!pin.equals(fingerprint(certificates[0]))) throw new Exception();
                } catch (Exception error) {
                    throw new CertificateException("Eşleşen bilgisayar sertifikası doğrulanamadı.");
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and this pin check is
        // the only trust manager.
        context.init(null, new TrustManager[] { trust }, null);
        if (!EndpointPolicy.valid(host)) throw new IOException("Geçersiz bilgisayar adresi.");
        // The host's remote or local kind picks the network the connection is opened through; port
        // 4790 is fixed.
        HttpsURLConnection connection = (HttpsURLConnection) network(EndpointPolicy.remote(host))
                .openConnection(new URL("https://" + host + ":4790" + path));
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Ignores the host name and accepts the session only if the peer leaf matches the pin
        // again.
        connection.setHostnameVerifier((name, session) -> {
            try { return pin.equals(fingerprint(
                    (X509Certificate) session.getPeerCertificates()[0])); }
            catch (Exception error) { return false; }
        });
        // Defaults of 4 s connect and 6 s read. request passes its own read timeout to
        // DeadlineHttp, and downloadUpdate overrides both.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(6000);
        // A 3xx response is returned as its own status, which request treats as an error because
        // only 200 succeeds.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Vellebex-Update-Lineage", "1");
        // Pairing passes a null token, so /pair is sent without Authorization.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Carries the HTTP status and the server's notSaved flag. As an IOException, explain shows its
     * message, while connectedRequest's fatal and pair stop retrying on it.
     */
    static final class ServerReply extends IOException {
        final int status;
        final boolean notSaved;
        ServerReply(String message, int status, boolean notSaved) {
            super(message);
            this.status = status;
            this.notSaved = notSaved;
        }
    }

    private JSONObject request(JSONObject desktop, String host, String path, JSONObject body,
            String token, NetworkDeadline deadline) throws Exception {
        deadline.check();
        HttpsURLConnection connection = openPinned(desktop, host, path, token);
        // Read timeouts: 90 s for document-read, 70 s for guard/help, 6 s for everything else.
        int readTimeout = "/terminal/document-read".equals(path) ? 90_000
            : "/terminal/guard/help".equals(path) ? 70_000 : 6_000;
        DeadlineHttp.Reply response = DeadlineHttp.execute(connection,
            body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
            deadline, readTimeout);
        // The body is parsed before the status is checked, so every reply, error ones included,
        // must be JSON or a JSONException escapes.
        JSONObject payload = new JSONObject(response.body);
        deadline.check();
        if (response.code == 200) return payload;
        // A 404 on a /terminal/ path gets a fixed message. Otherwise the server's "error" field is
        // used, falling back to a generic text.
        String message = path.startsWith("/terminal/") && response.code == 404
            ? "Ana OBLAFEN’te Şoför Terminali güncellemesi gerekli. Yöneticinize bildirin."
            : payload.optString("error", "Bağlantı hatası");
        throw new ServerReply(message, response.code, payload.optBoolean("notSaved", false));
    }

    private JSONObject bond() throws Exception {
        if (!hasToken()) throw new IOException("Önce bilgisayarla QR eşleştirmesi yapın.");
        // Without a stored identity the result is empty, and the later getString("desktopId") or
        // getString("fingerprint") throws a JSONException.
        return new JSONObject(prefs.getString("identity", "{}"));
    }

    private JSONObject connectedRequest(String path, JSONObject body) throws Exception {
        // The time budget depends on the path, and try-with-resources closes the deadline on every
        // exit.
        try (NetworkDeadline deadline = new NetworkDeadline(NetworkDeadline.budgetFor(path))) {
        activeDeadline = deadline;
        JSONObject desktop = bond();
        String token = readToken();
        List<String> endpoints = endpoints(desktop);
        deadline.check();
        // EndpointPolicy drives the attempts through these callbacks. The last argument is true
        // only for body-less /terminal/ping? calls.
        JSONObject response = EndpointPolicy.connect(endpoints, new EndpointPolicy.Attempt<JSONObject>() {
            public JSONObject request(String host) throws Exception {
                return ReaderClient.this.request(desktop, host, path, body, token, deadline);
            }
            public String discover() throws Exception {
                deadline.check();
                // Discovery runs only while a local network is available; null tells the policy
                // there is nothing to discover.
                return ReaderClient.this.available(false) ? ReaderClient.this.discover(desktop, deadline) : null;
            }
            public boolean fatal(IOException error) {
                // Server answers and TLS failures are never retried on another address, nor is
                // anything DeadlineHttp.mustNotRetry flags.
                return DeadlineHttp.mustNotRetry(error)
                    || error instanceof ServerReply || error instanceof SSLException;
            }
            // Remembers the host that answered. apply updates the in-memory preferences at once,
            // so the next request sees it.
            public void connected(String host) { ReaderClient.this.prefs.edit().putString("ip", host).apply(); }
        }, () -> unavailable(desktop), body == null && path.startsWith("/terminal/ping?"));
            deadline.check();
            return response;
        } finally {
            activeDeadline = null;
        }
    }

    JSONObject terminalRequest(String route, JSONObject body) throws Exception {
        return connectedRequest("/terminal/" + route, body);
    }

    private static long packageVersion(PackageInfo value) {
        // Uses the long version code from API 28 on, and the int versionCode before that.
        return Build.VERSION.SDK_INT >= 28 ? value.getLongVersionCode() : value.versionCode;
    }
    @SuppressWarnings("deprecation") private static Signature[] signatures(
            PackageInfo value) {
        // From API 28, the APK's current signers, or null when signingInfo is missing; on older
        // systems, the legacy signatures array.
        if (Build.VERSION.SDK_INT >= 28) return value.signingInfo == null
            ? null : value.signingInfo.getApkContentsSigners();
        return value.signatures;
    }
    /**
     * Converts each signature to its hex character form; null stays null for SigningPolicy.
     */
    private static String[] certificates(Signature[] values) {
        if (values == null) return null;
        String[] result = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = values[index].toCharsString();
        }
        return result;
    }
    @SuppressWarnings("deprecation")
    private static String[] history(PackageInfo value) {
        // On API 28+ the signing history is null when there are several signers, because history
        // only exists for a single signer.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? value.signingInfo == null || value.signingInfo.hasMultipleSigners()
                ? null : value.signingInfo.getSigningCertificateHistory()
            : value.signatures;
        return certificates(signatures);
    }
    private static boolean acceptsSigner(PackageInfo installed, PackageInfo update) {
        return SigningPolicy.accepts(certificates(signatures(installed)),
            history(installed), certificates(signatures(update)),
            history(update));
    }
    /**
     * Asks the desktop for update metadata first, then downloads only when the offered version
     * code is higher than the installed one; returns null when no download is needed.
     */
    File downloadUpdate(Consumer<String> progress) throws Exception {
        JSONObject info = terminalRequest("update", null);
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        long versionCode = info.getLong("versionCode");
        long bytes = info.getLong("bytes");
        // Paket boyutu en fazla 20 MiB olabilir.
        if (!app.getPackageName().equals(info.optString("packageName"))
                || !info.optString("sha256").matches("[a-f0-9]{64}")
                || bytes < 1 || bytes > 20_971_520L) {
            throw new IOException("Şoför Terminali güncellemesi doğrulanamadı. Ana OBLAFEN güncelleme paketini kontrol edin.");
        }
        // An equal code reports "up to date"; a lower one reports that the phone is newer. Both
        // return null without downloading.
        long currentCode = packageVersion(installed);
        if (versionCode <= currentCode) {
            progress.accept(versionCode == currentCode
                ? "Telefon güncel · " + info.optString("versionName")
                : "Telefondaki sürüm, yayındaki paketten daha yeni.");
            return null;
        }
        String name = info.getString("versionName");
        progress.accept("Sürüm " + name + " indiriliyor…");
        // Downloads into a temporary file that is moved to the final name only after verification,
        // so the .apk name never holds an unchecked download.
        File temporary = new File(app.getFilesDir(), "terminal-update.tmp");
        File destination = new File(app.getFilesDir(), "terminal-update.apk");
        // A fixed 120 s budget covers the whole download.
        try (NetworkDeadline deadline = new NetworkDeadline(120_000)) {
            activeDeadline = deadline;
            // Uses the stored ip directly, without a new endpoint search; the terminalRequest just
            // above saved the host that answered.
            HttpsURLConnection connection = openPinned(bond(),
                prefs.getString("ip", ""), "/terminal/update.apk", readToken());
            Runnable disconnect = connection::disconnect;
            try {
                // Lets the deadline disconnect a stalled transfer; it is unbound in finally before
                // the explicit disconnect.
                deadline.bind(disconnect);
                connection.setConnectTimeout(deadline.timeout(4_000));
                connection.setReadTimeout(deadline.timeout(15_000));
                if (connection.getResponseCode() != 200) throw new IOException(
                    "Güncelleme indirilemedi. Bağlantıyı kontrol edin.");
                deadline.check();
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    // Copies with the advertised byte count and SHA-256 given to UpdateDownload,
                    // reporting progress as a percentage.
                    UpdateDownload.copy(input, output, bytes, info.getString("sha256"),
                        percent -> progress.accept("Sürüm " + name + " indiriliyor · %" + percent));
                    deadline.check();
                    // Flushes the file to disk before the package manager reads it and before the
                    // move.
                    output.getFD().sync();
                }
                verifyUpdate(temporary, versionCode);
                deadline.check();
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) {
                deadline.check();
                throw error;
            } finally {
                deadline.unbind(disconnect);
                connection.disconnect();
                // After a successful move the temporary file no longer exists, so this delete only
                // cleans up after failures.
                temporary.delete();
            }
            return destination;
        } finally {
            activeDeadline = null;
        }
    }
    /**
     * The update must carry this package's name and a version above the installed one, and
     * SigningPolicy must accept its signers. A positive expectedVersion must match exactly; 0
     * skips that check.
     */
    void verifyUpdate(File archive, long expectedVersion) throws Exception {
        int archiveFlags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo update = app.getPackageManager()
            .getPackageArchiveInfo(archive.getPath(), archiveFlags);
        PackageInfo installed = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), archiveFlags);
        if (update == null || !app.getPackageName().equals(update.packageName)
            || packageVersion(update) <= packageVersion(installed)
            || expectedVersion > 0 && packageVersion(update) != expectedVersion
            || !acceptsSigner(installed, update)) {
            throw new IOException("Güncellemenin kimliği, imzası veya sürümü uyuşmuyor.");
        }
    }
    /**
     * Re-verifies the previously downloaded APK before it is used; a missing or unreadable file
     * gives null package info and fails the check.
     */
    File verifiedUpdate() throws Exception {
        File archive = new File(app.getFilesDir(), "terminal-update.apk");
        verifyUpdate(archive, 0);
        return archive;
    }

    void pair(JSONObject desktop) throws Exception {
        if (!desktop.optBoolean("terminal") || !"driver".equals(desktop.optString("profile"))) {
            throw new IOException("Ana OBLAFEN’ten Ortak şoför telefonu eşleştirmesi oluşturun.");
        }
        // The QR must say version 1 and port 4790, carry 64-hex secret and fingerprint values, and
        // include a non-empty desktopId.
        if (desktop.optInt("version") != 1 || desktop.optInt("port") != 4790
                || !desktop.optString("secret").matches("[a-f0-9]{64}")
                || !desktop.optString("fingerprint").matches("[a-f0-9]{64}")
                || desktop.optString("desktopId").isEmpty()) {
            throw new IOException("Vellebex eşleştirme QR kodu değil. Bilgisayardan Android eşleştir ekranını açın.");
        }
        try (NetworkDeadline deadline = new NetworkDeadline(NetworkDeadline.NORMAL_MS)) {
            activeDeadline = deadline;
            JSONObject reply = null;
            String address = "";
            // Tries addresses in order. A server answer or TLS error ends pairing at once; other
            // IOExceptions move on to the next address unless DeadlineHttp.mustNotRetry flags
            // them.
            for (String candidate : pairEndpoints(desktop)) try {
                reply = request(desktop, candidate, "/pair",
                    new JSONObject().put("secret", desktop.getString("secret")), null, deadline);
                address = candidate;
                break;
            } catch (ServerReply error) {
                throw error;
            } catch (SSLException error) {
                throw error;
            } catch (IOException error) {
                if (DeadlineHttp.mustNotRetry(error)) throw error;
            }
            deadline.check();
            // No address answered, so unavailable explains which network or address is missing.
            if (reply == null) throw unavailable(desktop);
            driverLogin.clear();
            // The secret is removed before the identity is saved, so the stored identity never
            // contains it.
            desktop.remove("secret");
            // A single synchronous commit stores the identity, encrypted token, device id and
            // address, and drops any plain token and the pending flag; if it fails, nothing counts
            // as paired.
            if (!prefs.edit().putString("identity", desktop.toString())
                    .putString("protectedToken", TokenStore.encrypt(
                            reply.getString("token"))).remove("token").putString("deviceId",
                        reply.getString("id")).putString("ip", address).remove("pending").commit()) {
                throw new IOException("Eşleştirme telefona kaydedilemedi. Uygulamayı yeniden açıp yeni QR ile tekrar deneyin.");
            }
            message("Bilgisayar eşleşti. Şoför Terminali hazır.");
        } finally {
            activeDeadline = null;
        }
    }
}
