// Stand-in for the training (demo) station, which runs the pumps' simulation and cannot be had here.
// HTTPS on a free port with its own self-signed certificate; /training-phone as shared/protocol.md
// says. It prints its link QR text and the approval QR text of each request.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class StationStandIn {
    private final Tls tls;
    private final String token = Tls.hex(32);
    private String origin;
    private String state = "idle", product = "", requestId = "", approval = "";

    public StationStandIn() throws Exception { tls = new Tls("Vellebex training station stand-in"); }

    public StationStandIn start() throws Exception {
        int port = tls.serve(new InetSocketAddress(Tls.lanAddress(), 0), "/training-phone", this::handle).getAddress().getPort();
        origin = "https://" + Tls.lanAddress() + ":" + port;
        System.out.println("[tanıtım istasyonu] bağlantı QR: " + linkQr());
        return this;
    }

    /** The link QR, valid for the next hour. */
    public String linkQr() throws Exception {
        String json = new JSONObject().put("v", 1).put("origin", origin).put("pin", tls.fingerprint())
            .put("token", token).put("expiresAt", System.currentTimeMillis() + 3_600_000L).toString();
        return "vellebex-training-link://v1/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The approval QR of the open request, as the station screen shows it. */
    public synchronized String approvalQr() { return approval; }

    private synchronized JSONObject handle(HttpExchange exchange, JSONObject body) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod()) || !token.equals(exchange.getRequestHeaders().getFirst("X-Demo-Phone"))) {
            throw new Tls.Refusal(403, "Tanıtım telefonu tanınmadı.");
        }
        switch (body.optString("action")) {
            case "view":
                return simulated().put("state", state).put("product", product).put("requestId", requestId);
            case "request":
                if (!body.optString("product").matches("fuel|adblue")) throw new Tls.Refusal(400, "Ürün yakıt veya AdBlue olmalı.");
                product = body.getString("product");
                requestId = Tls.hex(8);
                state = "waiting";
                approval = "vellebex-training://" + product + "/" + Tls.hex(32);
                System.out.println("[tanıtım istasyonu] onay QR: " + approval);
                return simulated().put("requestId", requestId).put("state", state);
            case "scan":
                if (!"waiting".equals(state) || !approval.equals(body.optString("code"))) throw new Tls.Refusal(400, "Onay QR’ı açık talebe ait değil.");
                state = "approved";
                System.out.println("[tanıtım istasyonu] " + product + " dolumu onaylandı (simülasyon)");
                return simulated().put("state", state);
            case "cancel":
                state = "cancelled";
                approval = "";
                return simulated().put("state", state);
            default:
                throw new Tls.Refusal(400, "Tanıtım işlemi desteklenmiyor.");
        }
    }

    private static JSONObject simulated() throws Exception {
        return new JSONObject().put("simulation", true).put("hardwareConnected", false);
    }
}
