/*
 * Checks EndpointPolicy's address rules, network matching, candidate order and the connect loop.
 * Recorder plays the Attempt side, logging every host tried and every discovery call, so the tests
 * can assert the exact sequence connect walked and which host it credited.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EndpointPolicyTest {
    @Test public void acceptsOnlyPrivateAndTailscaleAddresses() {
        assertTrue(EndpointPolicy.valid("192.168.1.20"));
        assertTrue(EndpointPolicy.valid("100.100.7.1"));
        assertTrue(EndpointPolicy.remote("100.127.255.1"));
        assertFalse(EndpointPolicy.remote("100.128.0.1"));
        assertFalse(EndpointPolicy.remote("100.63.0.1"));
        // Refused in turn: a public address, a leading-zero octet, a host name, a host with a
        // port, the empty string and null.
        for (String refused : new String[] {"8.8.8.8", "100.064.0.1", "desk.local", "192.168.1.2:80", "", null}) {
            assertFalse(refused, EndpointPolicy.valid(refused));
        }
    }

    @Test public void localGoesOverPlainWifiAndRemoteOverVpn() {
        // Arguments are remote, wifi, vpn and notVpn; a local host on Wi-Fi fails once vpn is set.
        assertTrue(EndpointPolicy.acceptsNetwork(false, true, false, true));
        assertFalse(EndpointPolicy.acceptsNetwork(false, true, true, false));
        assertFalse(EndpointPolicy.acceptsNetwork(false, false, false, true));
        // A remote host needs only the VPN, and Wi-Fi alone is not enough.
        assertTrue(EndpointPolicy.acceptsNetwork(true, false, true, false));
        assertFalse(EndpointPolicy.acceptsNetwork(true, true, false, true));
    }

    @Test public void candidatesPutTheLastAddressFirstOnceAndKeepReachableKinds() {
        List<String> identity = List.of("10.0.0.5", "192.168.1.9", "100.90.1.1", "8.8.8.8");
        assertEquals(List.of("192.168.1.9", "10.0.0.5"), EndpointPolicy.candidates("192.168.1.9", identity, true, false));
        // The empty lastIp is dropped, and with local unavailable only the Tailscale address
        // stays.
        assertEquals(List.of("100.90.1.1"), EndpointPolicy.candidates("", identity, false, true));
    }

    /** Records the hosts tried; hosts in `fatal` fail fatally, those in `down` fail softly. */
    private static final class Recorder implements EndpointPolicy.Attempt<String> {
        /**
         * The hosts request saw, plus "discover" for each discovery call, in order.
         */
        final List<String> tried = new ArrayList<>();
        final Set<String> down, fatal;
        final String found;
        /**
         * Set by connected, so tests can see which host connect credited.
         */
        String connected;
        Recorder(Set<String> down, Set<String> fatal, String found) { this.down = down; this.fatal = fatal; this.found = found; }
        public String request(String host) throws Exception {
            tried.add(host);
            // ServerReply is what fatal() below treats as fatal; a plain IOException is soft.
            if (fatal.contains(host)) throw new ReaderClient.ServerReply("refused", 403, false);
            if (down.contains(host)) throw new IOException("down");
            return "reply from " + host;
        }
        /**
         * Returns the configured found host, which may be null.
         */
        public String discover() { tried.add("discover"); return found; }
        public boolean fatal(IOException error) { return error instanceof ReaderClient.ServerReply; }
        public void connected(String host) { connected = host; }
    }

    @Test public void connectFallsThroughStopsOnFatalDiscoversAndGivesUp() throws Exception {
        IOException none = new IOException("none");
        Recorder fallThrough = new Recorder(Set.of("10.0.0.1"), Set.of(), null);
        // The first host fails softly, and the second answers and is the one credited.
        assertEquals("reply from 10.0.0.2", EndpointPolicy.connect(List.of("10.0.0.1", "10.0.0.2"), fallThrough, () -> none, false));
        assertEquals("10.0.0.2", fallThrough.connected);

        Recorder fatal = new Recorder(Set.of(), Set.of("10.0.0.1"), "10.0.0.9");
        // A fatal reply on the first host ends the loop at once, so neither the second host nor
        // discovery is tried.
        assertThrows(ReaderClient.ServerReply.class, () -> EndpointPolicy.connect(List.of("10.0.0.1", "10.0.0.2"), fatal, () -> none, false));
        assertEquals(List.of("10.0.0.1"), fatal.tried);

        Recorder discovery = new Recorder(Set.of("10.0.0.1"), Set.of(), "10.0.0.9");
        assertEquals("reply from 10.0.0.9", EndpointPolicy.connect(List.of("10.0.0.1"), discovery, () -> none, false));
        assertEquals("10.0.0.9", discovery.connected);

        Recorder probe = new Recorder(Set.of("10.0.0.1"), Set.of(), "10.0.0.9");
        // A probe never runs discovery and throws the very exception from the supplier.
        assertSame(none, assertThrows(IOException.class, () -> EndpointPolicy.connect(List.of("10.0.0.1"), probe, () -> none, true)));
        assertEquals(List.of("10.0.0.1"), probe.tried);

        Recorder nothingFound = new Recorder(Set.of(), Set.of(), null);
        // With no endpoints, discovery is the first step, and its null makes connect give up.
        assertSame(none, assertThrows(IOException.class, () -> EndpointPolicy.connect(List.of(), nothingFound, () -> none, false)));
        assertEquals(List.of("discover"), nothingFound.tried);
    }
}
