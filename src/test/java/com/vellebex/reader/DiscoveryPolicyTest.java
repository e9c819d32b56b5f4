/*
 * Pins DiscoveryPolicy's pure rules with fixed inputs: broadcast targets from routes, clamped
 * remaining time, and reply acceptance.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DiscoveryPolicyTest {
    @Test public void targetsAreTheBroadcastOfEachPrivateIpv4Route() {
        // The expected list shows the second /24 route merged, the IPv6 and public routes skipped,
        // /8 filling three octets and /32 keeping the host itself.
        assertEquals(List.of("192.168.77.255", "10.255.255.255", "172.16.3.7"),
            DiscoveryPolicy.targets(List.of("192.168.77.2/24", "fe80::1/64", "10.1.2.3/8",
                "192.168.77.9/24", "8.8.8.8/24", "172.16.3.7/32")));
    }

    @Test public void remainingIsWholeNonNegativeMillisecondsWithinInt() {
        assertEquals(1500, DiscoveryPolicy.remaining(2500, 1000));
        assertEquals(0, DiscoveryPolicy.remaining(1000, 2500));
        // Long.MAX_VALUE minus 0 must be clamped, since a plain cast to int would give -1.
        assertEquals(Integer.MAX_VALUE, DiscoveryPolicy.remaining(Long.MAX_VALUE, 0));
    }

    @Test public void acceptsOnlyTheEchoFromTheDesktopPortOnTheLan() {
        assertTrue(DiscoveryPolicy.accepts("desk", "n1", "desk", "n1", 4790, 4791, "192.168.77.2"));
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "other", "n1", 4790, 4791, "192.168.77.2"));
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "desk", "n0", 4790, 4791, "192.168.77.2"));
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "desk", "n1", 443, 4791, "192.168.77.2"));
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "desk", "n1", 4790, 5000, "192.168.77.2"));
        // A Tailscale sender is refused even though EndpointPolicy.valid accepts it.
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "desk", "n1", 4790, 4791, "100.64.0.2"));
        assertFalse(DiscoveryPolicy.accepts("desk", "n1", "desk", "n1", 4790, 4791, "8.8.8.8"));
    }
}
