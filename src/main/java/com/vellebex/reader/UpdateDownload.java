/*
 * Streams an update archive to output while hashing it, and rejects it if it runs past or falls
 * short of the announced byte count or if its SHA-256 differs. Progress is reported in whole
 * percents along the way.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

/** Copies the update archive while checking its announced size and SHA-256. */
final class UpdateDownload {
    private UpdateDownload() { }

    static void copy(InputStream input, OutputStream output, long bytes, String sha256,
            IntConsumer percent) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        long copied = 0;
        int reported = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Checked before writing, so no byte beyond the announced size reaches output; with
            // bytes 0 any data fails here, which also keeps the division below from seeing zero.
            if (read > bytes - copied) throw new IOException("Güncelleme paketi bildirilen boyuttan büyük.");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            copied += read;
            // Only a change in whole percent is reported: of 1,000,000 bytes, 8,192 copied gives 0
            // and 16,384 gives 1.
            int done = (int) (copied * 100 / bytes);
            if (done != reported) {
                reported = done;
                percent.accept(done);
            }
        }
        if (copied != bytes) throw new IOException("Güncelleme paketi eksik indirildi. Yeniden deneyin.");
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with Locale.ROOT, so sha256 must be lower-case hex to match.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!hex.toString().equals(sha256)) throw new IOException("Güncelleme paketinin özeti uyuşmuyor.");
    }
}
