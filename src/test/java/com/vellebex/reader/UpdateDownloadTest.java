/*
 * Checks that UpdateDownload.copy passes through exactly the announced number of bytes and reports
 * progress. It also checks that copy refuses with an IOException when the stream is shorter or
 * longer than announced or its SHA-256 differs. A package of 20,000 zero bytes serves as the
 * download.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpdateDownloadTest {
    private static final byte[] APK = new byte[20_000];
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff gives 0 to 255, so each byte yields exactly two lowercase digits; for example,
        // -1 gives ff.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test public void copiesExactlyTheAnnouncedBytesAndReportsEachNewPercent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> percents = new ArrayList<>();
        UpdateDownload.copy(new ByteArrayInputStream(APK), out, APK.length, sha256(APK), percents::add);
        assertArrayEquals(APK, out.toByteArray());
        // These values match reads of 8,192 bytes with the percent rounded down. 8,192 of 20,000
        // is 40.96 and 16,384 is 81.92, and the last 3,616 bytes reach 100.
        assertEquals(List.of(40, 81, 100), percents);
    }

    private static String refusal(long bytes, String hash) {
        return assertThrows(IOException.class, () -> UpdateDownload.copy(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), bytes, hash, p -> { })).getMessage();
    }

    @Test public void refusesShortLongAndWrongHashDownloads() throws Exception {
        String hash = sha256(APK);
        // The stream has 20,000 bytes. Announcing 20,001 reads as an incomplete download, and
        // announcing 19,999 as an oversized package. With the right length, the hash of a single
        // zero byte fails the digest check.
        assertEquals("Güncelleme paketi eksik indirildi. Yeniden deneyin.", refusal(APK.length + 1, hash));
        assertEquals("Güncelleme paketi bildirilen boyuttan büyük.", refusal(APK.length - 1, hash));
        assertEquals("Güncelleme paketinin özeti uyuşmuyor.", refusal(APK.length, sha256(new byte[1])));
    }
}
