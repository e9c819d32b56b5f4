/*
 * Runs one HTTP exchange on an HttpURLConnection while a NetworkDeadline caps the total time. The
 * connection's disconnect is bound as the deadline's abort, every connect and read timeout is
 * shrunk to the remaining budget, an optional body is sent as a fixed-length POST, and up to
 * MAX_RESPONSE bytes are read back as UTF-8 text into a Reply. Any failure once the body write has
 * begun is wrapped as UncertainResult, and mustNotRetry groups that with expiry and cancellation.
 */
package com.vellebex.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Bounded HTTP exchange under a {@link NetworkDeadline}.
 *
 * <p>A failure after a request body may have reached the service is reported as
 * {@link UncertainResult} instead of a plain failure, so that it is not resubmitted blindly.
 */
final class DeadlineHttp {
    /**
     * 524,288 bytes, applied both to the declared Content-Length and to the bytes actually read.
     */
    static final int MAX_RESPONSE = 512 * 1024;

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    static final class UncertainResult extends IOException {
        UncertainResult(IOException cause) {
            super("İstek gönderildi ancak yanıt tamamlanmadı. Sonuç doğrulanmadan işlemi tekrar göndermeyin; ana OBLAFEN’ten kontrol edin.", cause);
        }
    }

    /**
     * True for failures whose outcome is unknown or that were caused by the total budget or by
     * cancellation; these must not be retried automatically.
     */
    static boolean mustNotRetry(IOException error) {
        return error instanceof UncertainResult
                || error instanceof NetworkDeadline.Expired
                || error instanceof NetworkDeadline.Cancelled;
    }

    static Reply execute(HttpURLConnection connection, byte[] requestBody,
            NetworkDeadline deadline, int readTimeoutMs) throws IOException {
        Objects.requireNonNull(connection);
        // Set just before the body is written; from that point any failure is reported as
        // UncertainResult.
        boolean requestMaySubmit = false;
        Runnable abort = connection::disconnect;
        try {
            // If the deadline is already expired or cancelled, bind runs the disconnect itself and
            // then throws.
            deadline.bind(abort);
            // The connect wait is at most 4 seconds and never longer than what remains of the
            // budget.
            connection.setConnectTimeout(deadline.timeout(4_000));
            connection.setReadTimeout(deadline.timeout(readTimeoutMs));
            if (requestBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(requestBody.length);
            }
            connection.connect();
            deadline.check();
            if (requestBody != null) {
                requestMaySubmit = true;
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody);
                }
            }
            deadline.check();
            // Recomputed because the write used up budget; for example, with 2 s left and a
            // ceiling of 10,000 ms this gives 2,000 ms.
            connection.setReadTimeout(deadline.timeout(readTimeoutMs));
            int code = connection.getResponseCode();
            deadline.check();
            // An unknown length comes back as -1 and passes here, so only a declared oversize is
            // rejected; the read loop enforces the cap on the rest.
            if (connection.getContentLengthLong() > MAX_RESPONSE) {
                throw new IOException("Geçersiz yanıt boyutu.");
            }
            // Statuses of 400 and above are read from the error stream, which can be null.
            InputStream response = code >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (response == null) throw new IOException("Bilgisayar yanıt vermedi.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = response) {
                byte[] buffer = new byte[4096];
                while (true) {
                    // Refreshed before every read so that a single read cannot outlast the total
                    // budget.
                    connection.setReadTimeout(deadline.timeout(readTimeoutMs));
                    int read = input.read(buffer);
                    deadline.check();
                    if (read == -1) break;
                    // Uses the room left rather than a sum; with 522,000 bytes held, the room is
                    // 2,288 bytes, so a 4,096-byte read throws.
                    if (read > MAX_RESPONSE - output.size()) throw new IOException("Geçersiz yanıt boyutu.");
                    output.write(buffer, 0, read);
                }
            }
            deadline.check();
            return new Reply(code, new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            // When the budget ran out or the request was cancelled, that reason replaces the
            // socket error caused by the disconnect, so callers see Expired or Cancelled.
            try { deadline.check(); } catch (IOException budget) { error = budget; }
            if (requestMaySubmit) throw new UncertainResult(error);
            throw error;
        } finally {
            // Clears the abort only if it is still this connection's; the disconnect always runs.
            deadline.unbind(abort);
            connection.disconnect();
        }
    }
}
