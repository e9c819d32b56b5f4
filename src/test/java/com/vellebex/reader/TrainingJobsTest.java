/*
 * Drives a training round through the training screen's bridge by way of Phone: each page action
 * goes in as a post, each camera reading comes back through scan, and each reply is read as the
 * [id, result, error, meta] array that Phone.post returns. The first test runs the whole round
 * from pairing to exit, and the second checks that an approval QR of the wrong kind is refused.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A training round through TrainingActivity's bridge against the training station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobsTest {
    private Phone phone;

    /**
     * Fails with the error text when slot 2 of the reply is not null, and otherwise gives the
     * result object from slot 1.
     */
    private JSONObject call(String payload) throws Exception {
        JSONArray reply = phone.post("call", payload);
        assertTrue("error: " + reply.opt(2), reply.isNull(2));
        return reply.getJSONObject(1);
    }

    /**
     * A scanner action must leave the app waiting for the camera, so post gives null. The reading
     * is then handed in, and the reply to that same request, lastId, is awaited, because the
     * result only comes after the scan.
     */
    private JSONObject scan(String action, String text) throws Exception {
        assertNull(phone.post(action, "{}"));
        phone.scan(text);
        return phone.awaitReply(phone.lastId).getJSONObject(1);
    }

    @Test public void pairsRequestsApprovesCancelsAndExits() throws Exception {
        phone = new Phone(System.out).start();
        phone.post("openTraining", "{}");
        phone.awaitTraining();
        // Before the phone is paired, even a view call is refused, and the refusal text sits in
        // slot 2.
        assertEquals("Tanıtım bağlantısı yok veya süresi doldu. Bağlantı QR’ını okutun.", phone.post("call", "{\"action\":\"view\"}").getString(2));
        assertTrue(scan("pairScan", Phone.station.linkQr()).getBoolean("paired"));
        assertTrue(call("{\"action\":\"view\"}").getBoolean("simulation"));
        assertEquals("waiting", call("{\"action\":\"request\",\"product\":\"adblue\"}").getString("state"));
        String code = scan("approvalScan", Phone.station.approvalQr()).getString("code");
        assertTrue(code.startsWith("vellebex-training://adblue/"));
        // The code the camera read only takes effect when the page submits it in a scan call,
        // which moves the waiting request to approved.
        assertEquals("approved", call(new JSONObject().put("action", "scan").put("code", code).toString()).getString("state"));
        assertEquals("cancelled", call("{\"action\":\"cancel\"}").getString("state"));
        // After the cancel, the same code no longer belongs to an open request, so replaying it is
        // refused.
        assertEquals("Onay QR’ı açık talebe ait değil.", phone.post("call", new JSONObject().put("action", "scan").put("code", code).toString()).getString(2));
        assertNull(phone.post("exit", "{}"));
        // exit leaves a dialog open, so its post gave null. Button 1 (positive) ends training, and
        // the driver screen must then hand its page window.loadDrivers().
        phone.dialog(1);
        assertTrue(phone.front().get() instanceof DriverActivity);
        phone.awaitScript("window.loadDrivers()");
    }

    @Test public void refusesAWrongApprovalQr() throws Exception {
        phone = new Phone(System.out).start();
        phone.post("openTraining", "{}");
        phone.awaitTraining();
        scan("pairScan", Phone.station.linkQr());
        assertNull(phone.post("approvalScan", "{}"));
        // This code is for another product and has a random tail.
        phone.scan("vellebex-training://water/" + standin.Tls.hex(32));
        assertEquals("Yalnız tanıtım kişisel onay QR’ını okutun.", phone.awaitReply(phone.lastId).getString(2));
    }
}
