/*
 * Covers SigningPolicy.accepts: equal signer sets, single-key rotation, and refusal of unknown or
 * different signers.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SigningPolicyTest {
    private static String[] of(String... values) { return values; }

    @Test public void equalSignersPass() {
        assertTrue(SigningPolicy.accepts(of("a", "b"), null, of("b", "a"), null));
    }

    @Test public void oneRotatedKeyPassesWhenItsHistoryHoldsTheInstalledSigner() {
        assertTrue(SigningPolicy.accepts(of("old"), of("old"), of("new"), of("old", "new")));
        assertFalse(SigningPolicy.accepts(of("old"), of("old"), of("new"), of("other", "new")));
        // Two installed signers rule out rotation even when the update's history holds one of
        // them.
        assertFalse(SigningPolicy.accepts(of("old", "x"), null, of("new"), of("old", "new")));
    }

    @Test public void unknownOrDifferentSignersAreRefused() {
        assertFalse(SigningPolicy.accepts(null, null, of("a"), of("a")));
        // An empty update signer list is refused, and without an update history a changed signer
        // cannot pass.
        assertFalse(SigningPolicy.accepts(of("a"), of("a"), of(), of("a")));
        assertFalse(SigningPolicy.accepts(of("a"), of("a"), of("b"), null));
    }
}
