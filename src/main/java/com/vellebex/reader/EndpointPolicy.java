/*
 * Decides which desktop addresses may be dialed and drives the attempt loop over them. valid and
 * remote vet address text, acceptsNetwork matches an address kind to the current network,
 * candidates builds the ordered list, and connect walks that list through an Attempt, falling back
 * to at most one discovered host. The Attempt supplies the request, the discovery, the fatal test
 * and the success callback.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Which desktop addresses the phone may reach, over which network, and in what order they are
 * tried.
 */
final class EndpointPolicy {
    private EndpointPolicy() { }

    /** One request against one host, with the hooks the endpoint loop needs. */
    interface Attempt<T> {
        /**
         * An IOException from here goes to fatal(); any other exception passes straight out of
         * connect.
         */
        T request(String host) throws Exception;
        /** A host found on the local network, or null when no search can run. */
        String discover() throws Exception;
        /** True for errors that end the loop instead of moving to the next address. */
        boolean fatal(IOException error);
        /**
         * Called only after request returns, with the host that answered.
         */
        void connected(String host);
    }

    /**
     * A dotted IPv4 address on a private LAN or the Tailscale range. The host goes straight into a
     * URL, so nothing else passes.
     */
    static boolean valid(String host) {
        return TrainingLink.privateIp(host) || remote(host);
    }

    /** A Tailscale address, 100.64.0.0/10. */
    static boolean remote(String host) {
        // Requires four dot-separated groups of one to three digits, so host names, ports and IPv6
        // fail here.
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] octets = host.split("\\.");
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            // Rejects values over 255 and leading zeros: "064" parses to 64, whose text no longer
            // matches.
            if (value > 255 || !Integer.toString(value).equals(octet)) return false;
        }
        int second = Integer.parseInt(octets[1]);
        return Integer.parseInt(octets[0]) == 100 && second >= 64 && second <= 127;
    }

    /** Local addresses go over Wi-Fi that is not a VPN, remote ones over a VPN. */
    static boolean acceptsNetwork(boolean remote, boolean wifi, boolean vpn, boolean notVpn) {
        // A local address also needs the network flagged as not VPN in both arguments.
        return remote ? vpn : wifi && notVpn && !vpn;
    }

    /**
     * The last working address first, then the identity's, each once; only valid ones whose kind
     * of network is available.
     */
    static List<String> candidates(String lastIp, List<String> addresses, boolean localAvailable,
            boolean remoteAvailable) {
        // Insertion order puts lastIp first, and the set drops it if addresses repeats it.
        Set<String> ordered = new LinkedHashSet<>();
        ordered.add(lastIp);
        ordered.addAll(addresses);
        List<String> result = new ArrayList<>();
        for (String host : ordered) {
            if (valid(host) && (remote(host) ? remoteAvailable : localAvailable)) result.add(host);
        }
        return result;
    }

    /**
     * Tries the endpoints in order and returns the first answer. When every endpoint failed and
     * this is not a probe, one host found by discovery is tried too.
     */
    static <T> T connect(List<String> endpoints, Attempt<T> attempt,
            Supplier<IOException> unavailable, boolean probe) throws Exception {
        for (int index = 0; ; index++) {
            // Index equal to the size is the single discovery turn, skipped for probes; any later
            // index, or a null from discover, ends the loop with unavailable's exception.
            String host = index < endpoints.size() ? endpoints.get(index)
                : index == endpoints.size() && !probe ? attempt.discover() : null;
            if (host == null) throw unavailable.get();
            try {
                T result = attempt.request(host);
                attempt.connected(host);
                return result;
            } catch (IOException error) {
                // Soft failures fall through to the next index.
                if (attempt.fatal(error)) throw error;
            }
        }
    }
}
