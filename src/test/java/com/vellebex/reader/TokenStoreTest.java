/*
 * Seals a token with TokenStore, opens it again, then alters one sealed byte and expects the
 * pair-again error.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    /**
     * KeyStoreStandIn.install() runs before each test, ahead of any TokenStore call.
     */
    @Before public void keyStore() { KeyStoreStandIn.install(); }

    @Test public void tokenRoundTripsAndATamperedTextAsksToPairAgain() throws Exception {
        String stored = TokenStore.encrypt("bearer-123");
        assertNotEquals("bearer-123", stored);
        assertEquals("bearer-123", TokenStore.decrypt(stored));
        byte[] sealed = Base64.decode(stored.substring(stored.indexOf(':') + 1), Base64.NO_WRAP);
        // Flips the low bit of the first cipher-text byte while leaving the IV intact, so the GCM
        // tag check has to fail.
        sealed[0] ^= 1;
        String tampered = stored.substring(0, stored.indexOf(':') + 1) + Base64.encodeToString(sealed, Base64.NO_WRAP);
        assertEquals("Telefondaki eşleştirme kaydı açılamadı. Bilgisayardan QR ile yeniden eşleştirin.",
            assertThrows(IOException.class, () -> TokenStore.decrypt(tampered)).getMessage());
    }
}
