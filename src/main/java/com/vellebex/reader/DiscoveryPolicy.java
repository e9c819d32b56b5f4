/*
 * Works out where the phone's UDP discovery broadcast goes, how long a wait may still last, and
 * which reply is believed. targets turns routes into broadcast addresses, remaining turns an end
 * time into an int timeout, and accepts checks a reply's desktop id, nonce, ports and sender; all
 * three are pure and share no state.
 */
package com.vellebex.reader;

import java.util.ArrayList;
import java.util.List;

/** Where the UDP search for the desktop goes, how long it listens and which reply it takes. */
final class DiscoveryPolicy {
    private DiscoveryPolicy() { }

    /**
     * Each "address/prefix" route of a private IPv4 network becomes that network's directed
     * broadcast address. IPv6 and other routes are skipped.
     */
    static List<String> targets(List<String> routes) {
        List<String> result = new ArrayList<>();
        for (String route : routes) {
            int slash = route.indexOf('/');
            // Routes with no slash, or whose address TrainingLink.privateIp rejects, such as IPv6
            // or public IPv4, are skipped before anything is parsed.
            if (slash < 0 || !TrainingLink.privateIp(route.substring(0, slash))) continue;
            int prefix;
            try {
                prefix = Integer.parseInt(route.substring(slash + 1));
            } catch (NumberFormatException invalid) {
                continue;
            }
            if (prefix < 0 || prefix > 32) continue;
            int address = 0;
            for (String octet : route.substring(0, slash).split("\\.")) {
                address = address << 8 | Integer.parseInt(octet);
            }
            int broadcast = address | (prefix == 0 ? -1 : (1 << 32 - prefix) - 1);
            String target = (broadcast >>> 24) + "." + (broadcast >>> 16 & 255) + "."
                + (broadcast >>> 8 & 255) + "." + (broadcast & 255);
            // Two routes on the same network yield one target, kept in first-seen order.
            if (!result.contains(target)) result.add(target);
        }
        return result;
    }

    /** Whole milliseconds left until end, never negative and within int. */
    static int remaining(long end, long now) {
        // Clamps to 0 once end has passed and to Integer.MAX_VALUE for far ends, so the cast
        // cannot wrap: end 2500, now 1000 gives 1500.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, end - now));
    }

    /**
     * A reply counts only when it echoes this desktop and nonce, names port 4790, came from port
     * 4791 and was sent from a valid local address.
     */
    static boolean accepts(String desktopId, String nonce, String replyDesktopId, String replyNonce,
            int replyPort, int packetPort, String sender) {
        // The sender must pass valid yet not be a Tailscale address, so only a private LAN sender
        // is believed.
        return desktopId.equals(replyDesktopId) && nonce.equals(replyNonce) && replyPort == 4790
            && packetPort == 4791 && EndpointPolicy.valid(sender) && !EndpointPolicy.remote(sender);
    }
}
