// Shared by the stand-ins: a self-signed certificate made at start by the JDK's keytool (nothing is
// committed), an HTTPS server that answers JSON, and random hex values.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Tls {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final KeyStore store;
    public final String password = hex(16);
    public final X509Certificate certificate;
    /** The PKCS12 file, for signing with apksigner. */
    public final File keyFile;

    /** A new RSA key and self-signed certificate, valid for two days, made by keytool. */
    public Tls(String commonName) throws Exception {
        File folder = Files.createTempDirectory("standin-tls").toFile();
        File file = new File(folder, "key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-storetype", "PKCS12", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-alias", "key", "-dname", "CN=" + commonName,
            "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, password.toCharArray()); }
        certificate = (X509Certificate) store.getCertificate("key");
        file.deleteOnExit();
        folder.deleteOnExit();
        keyFile = file;
    }

    /** SHA-256 of the certificate's DER form, lowercase hex: the pin a QR carries. */
    public String fingerprint() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    public interface Handler { JSONObject handle(HttpExchange exchange, JSONObject body) throws Exception; }

    /** Thrown by a handler to answer {error} with this status. */
    public static final class Refusal extends Exception {
        final int status;
        public Refusal(int status, String message) { super(message); this.status = status; }
    }

    public HttpsServer serve(InetSocketAddress address, String path, Handler handler) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in " + path);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(path, exchange -> {
            int status = 200;
            String reply;
            try {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JSONObject answer = handler.handle(exchange, raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)));
                if (answer == null) return;
                reply = answer.toString();
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
            } catch (Exception broken) {
                status = 400;
                reply = "{\"error\":\"İstek okunamadı.\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    public static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** This machine's address on the stand-in LAN, from -Dvellebex.lan=ADDRESS/PREFIX. */
    public static String lanAddress() {
        String lan = System.getProperty("vellebex.lan");
        if (lan == null) throw new IllegalStateException("Run through stubs/lan/bin/java");
        return lan.substring(0, lan.indexOf('/'));
    }
}
