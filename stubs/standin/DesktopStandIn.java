// Stand-in for the fuel station's desktop program, which commands the pumps and cannot be had here.
// It keeps everything in memory: drivers with their PINs and setup codes, paired phones' tokens,
// driver sessions, open requests and the station QR it shows. It answers HTTPS on port 4790 with a
// self-signed certificate made at start, and UDP discovery on port 4791, as shared/protocol.md says.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopStandIn {
    static final long SESSION_MS = 5 * 60_000L;

    static final class Driver {
        final String id, name;
        String pin, setupCode;
        Driver(String id, String name) { this.id = id; this.name = name; }
    }

    static final class Request {
        final String session, qrPayload;
        boolean completed;
        Request(String session, String qrPayload) { this.session = session; this.qrPayload = qrPayload; }
    }

    public final String address = Tls.lanAddress();
    public final String desktopId = "desk-" + Tls.hex(4);
    public final String secret = Tls.hex(32);
    public final String stationQr = "vellebex://station/v1/" + Tls.hex(32);
    private final Tls tls = new Tls("Vellebex desktop stand-in");
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private byte[] update;
    private JSONObject updateInfo;
    private HttpsServer server;
    private DatagramSocket discovery;

    public DesktopStandIn() throws Exception {
        Driver withPin = new Driver("d1", "Ahmet Yılmaz");
        withPin.pin = String.valueOf(1000 + Integer.parseInt(Tls.hex(2), 16) % 9000);
        Driver withoutPin = new Driver("d2", "Ayşe Demir");
        drivers.put(withPin.id, withPin);
        drivers.put(withoutPin.id, withoutPin);
        System.out.println("[masaüstü] " + withPin.name + " PIN: " + withPin.pin);
        issueSetupCode(withoutPin);
    }

    /** The update that /terminal/update offers. */
    public synchronized void offerUpdate(File apk, long versionCode, String versionName) throws Exception {
        update = Files.readAllBytes(apk.toPath());
        updateInfo = new JSONObject().put("packageName", "com.vellebex.reader").put("versionCode", versionCode)
            .put("versionName", versionName).put("bytes", update.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(update)));
    }

    public int sessions() { return sessions.size(); }
    public String pin(String driverId) { return drivers.get(driverId).pin; }
    public synchronized String setupCode(String driverId) { return drivers.get(driverId).setupCode; }

    private void issueSetupCode(Driver driver) {
        driver.setupCode = String.format("%06d", Integer.parseInt(Tls.hex(3), 16) % 1_000_000);
        System.out.println("[masaüstü] " + driver.name + " kurulum kodu: " + driver.setupCode);
    }

    public String pairingJson() throws Exception {
        return new JSONObject().put("terminal", true).put("profile", "driver").put("version", 1)
            .put("port", 4790).put("secret", secret).put("fingerprint", tls.fingerprint())
            .put("desktopId", desktopId).put("ips", new JSONArray().put(address)).toString();
    }

    public String pairingUrl() throws Exception {
        return "https://" + address + ":4790/pair#terminal=" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(pairingJson().getBytes(StandardCharsets.UTF_8));
    }

    public DesktopStandIn start() throws Exception {
        server = tls.serve(new InetSocketAddress(address, 4790), "/", this::handle);
        discovery = new DatagramSocket(new InetSocketAddress("0.0.0.0", 4791));
        Thread listener = new Thread(this::answerDiscovery, "stand-in discovery");
        listener.setDaemon(true);
        listener.start();
        System.out.println("[masaüstü] eşleştirme QR (JSON): " + pairingJson());
        System.out.println("[masaüstü] eşleştirme QR (bağlantı): " + pairingUrl());
        System.out.println("[masaüstü] istasyon QR: " + stationQr);
        return this;
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject query = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"vellebex-reader-v1".equals(query.optString("kind")) || !desktopId.equals(query.optString("desktopId"))) continue;
                byte[] answer = new JSONObject().put("desktopId", desktopId).put("nonce", query.optString("nonce"))
                    .put("port", 4790).toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception ignored) {
                // A bad packet or a closed socket ends only this turn.
            }
        }
    }

    private synchronized JSONObject handle(HttpExchange exchange, JSONObject body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("/pair".equals(path)) {
            if (!secret.equals(body.optString("secret"))) throw new Tls.Refusal(403, "Eşleştirme kodu geçersiz.");
            String token = Tls.hex(32);
            tokens.add(token);
            return new JSONObject().put("token", token).put("id", "phone-" + Tls.hex(4));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            throw new Tls.Refusal(401, "Telefon bu bilgisayarla eşleşmemiş.");
        }
        if ("/terminal/update".equals(path) || "/terminal/update.apk".equals(path)) {
            if (update == null) throw new Tls.Refusal(404, "Güncelleme paketi yok.");
            if ("/terminal/update".equals(path)) return new JSONObject(updateInfo.toString());
            exchange.sendResponseHeaders(200, update.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(update); }
            return null;
        }
        if (!path.startsWith("/terminal/pump/")) throw new Tls.Refusal(404, "Bilinmeyen istek.");
        return pump(path.substring("/terminal/pump/".length()), body);
    }

    private JSONObject pump(String action, JSONObject body) throws Exception {
        switch (action) {
            case "dtDrivers": {
                JSONArray list = new JSONArray();
                for (Driver driver : drivers.values()) {
                    list.put(new JSONObject().put("id", driver.id).put("name", driver.name).put("pinSet", driver.pin != null));
                }
                return new JSONObject().put("drivers", list).put("capabilities", new JSONArray().put("fixedPhoneV3"));
            }
            case "pinSetup": {
                Driver driver = driver(body);
                if (driver.setupCode == null || !driver.setupCode.equals(body.optString("setupCode"))) throw new Tls.Refusal(403, "Kurulum kodu geçersiz.");
                if (!body.optString("newPin").matches("[0-9]{4,8}")) throw new Tls.Refusal(400, "PIN 4-8 rakam olmalı.");
                driver.pin = body.getString("newPin");
                driver.setupCode = null;
                return new JSONObject().put("pinSet", true);
            }
            case "pinResetRequest":
                issueSetupCode(driver(body));
                return new JSONObject().put("requested", true);
            case "dtLogin": {
                Driver driver = driver(body);
                if (driver.pin == null || !driver.pin.equals(body.optString("driverPin"))) throw new Tls.Refusal(403, "PIN hatalı.");
                String session = Tls.hex(32);
                long now = System.currentTimeMillis();
                sessions.put(session, now + SESSION_MS);
                return new JSONObject().put("sessionToken", session).put("expiresAt", now + SESSION_MS)
                    .put("serverTime", now).put("driver", new JSONObject().put("id", driver.id).put("name", driver.name));
            }
            default:
        }
        String session = body.optString("driverSession");
        Long expiry = sessions.get(session);
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            sessions.remove(session);
            throw new Tls.Refusal(401, "Şoför oturumu kapandı. Yeniden giriş yapın.");
        }
        switch (action) {
            case "dtPrepare": {
                String requestId = Tls.hex(8), qr = "vellebex://driver/v1/" + Tls.hex(32);
                requests.put(requestId, new Request(session, qr));
                return new JSONObject().put("requestId", requestId).put("qrPayload", qr);
            }
            case "dtStationPrepare": {
                String requestId = Tls.hex(8);
                requests.put(requestId, new Request(session, null));
                return new JSONObject().put("requestId", requestId);
            }
            case "dtStationScan": {
                Request request = request(body, session);
                if (request.qrPayload != null || !stationQr.equals(body.optString("qrPayload"))) throw new Tls.Refusal(400, "Bu istasyonun QR’ı değil.");
                request.completed = true;
                return finish(body, session);
            }
            case "dtStatus": {
                if (!request(body, session).completed) return new JSONObject().put("state", "waiting").put("completed", false);
                return finish(body, session).put("state", "completed");
            }
            case "guestRequest":
                if (body.optString("plate").isBlank()) throw new Tls.Refusal(400, "Plaka gerekli.");
                System.out.println("[masaüstü] misafir talebi: " + body.getString("plate"));
                return new JSONObject().put("requested", true);
            case "dtLogout":
                sessions.remove(session);
                return new JSONObject().put("loggedOut", true);
            default:
                throw new Tls.Refusal(404, "Bilinmeyen işlem.");
        }
    }

    /** A completed request ends its session: the pump is released to this driver. */
    private JSONObject finish(JSONObject body, String session) throws Exception {
        requests.remove(body.getString("requestId"));
        sessions.remove(session);
        System.out.println("[masaüstü] pompa açıldı: " + body.getString("requestId"));
        return new JSONObject().put("requestId", body.getString("requestId")).put("completed", true);
    }

    private Driver driver(JSONObject body) throws Tls.Refusal {
        Driver driver = drivers.get(body.optString("driverId"));
        if (driver == null) throw new Tls.Refusal(404, "Şoför bulunamadı.");
        return driver;
    }

    private Request request(JSONObject body, String session) throws Tls.Refusal {
        Request request = requests.get(body.optString("requestId"));
        if (request == null || !request.session.equals(session)) throw new Tls.Refusal(404, "Talep bulunamadı.");
        return request;
    }

    /** The station computer reads the QR a phone shows; true when it is an open request's. */
    public synchronized boolean stationReads(String qrPayload) {
        for (Request request : requests.values()) {
            if (qrPayload.equals(request.qrPayload)) {
                request.completed = true;
                System.out.println("[masaüstü] istasyon şoför QR’ını okudu");
                return true;
            }
        }
        return false;
    }
}
