/*
 * Judges whether an update's signer strings may replace the installed app's, by set equality or by
 * a single rotated key.
 */
package com.vellebex.reader;

import java.util.Arrays;
import java.util.HashSet;

/** Whether an update's signers may replace the installed app's. */
final class SigningPolicy {
    private SigningPolicy() { }

    /**
     * Equal sets of signers pass, and so does one rotated key: a single update signer whose
     * history holds the single installed signer. Unknown signers on either side never pass.
     */
    static boolean accepts(String[] installedSigners, String[] installedHistory,
            String[] updateSigners, String[] updateHistory) {
        if (installedSigners == null || installedSigners.length == 0
                || updateSigners == null || updateSigners.length == 0) return false;
        // Compared as sets, so order and repeats don't matter: {a, b} equals {b, a}.
        if (new HashSet<>(Arrays.asList(installedSigners))
                .equals(new HashSet<>(Arrays.asList(updateSigners)))) return true;
        // Rotation example: installed {old}, update {new} with history {old, new} passes; any
        // second signer on either side rules it out.
        return installedSigners.length == 1 && updateSigners.length == 1 && updateHistory != null
            && Arrays.asList(updateHistory).contains(installedSigners[0]);
    }
}
